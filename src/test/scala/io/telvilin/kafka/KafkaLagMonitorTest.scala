/*
 * Tests the lag computation against the shared broker and ZooKeeper from TestHosts, and also the
 * console output, the CSV offset parser and the parsing of store settings. lagOf runs computeLag
 * over the given stores, using the admin client and consumer held in the companion object. It
 * waits up to 30 seconds and requires exactly one ConsumerLag. The expected lags follow from the
 * topic's end offsets, 5 and 3.
 */
package io.telvilin.kafka

import java.io.ByteArrayOutputStream

import io.telvilin.kafka.KafkaLagMonitorRunner._
import io.telvilin.kafka.TestHosts._
import io.telvilin.kafka.output.ConsoleLagOutput
import io.telvilin.kafka.store.{CsvOffsetDeserializer, OffsetStore}
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/** JUnit makes an instance per test, so the Kafka clients live here, made once and only when used. */
object KafkaLagMonitorTest {
  /**
   * Lazy, so the broker is started and both clients are made only on first use, from one initKafka
   * call.
   */
  lazy val (admin, consumer) = initKafka(config("kafkaServers" -> kafkaServers))
}

class KafkaLagMonitorTest {
  import KafkaLagMonitorTest._
  val p0 = new TopicPartition(topic, 0)
  val p1 = new TopicPartition(topic, 1)

  def lagOf(stores: Iterable[OffsetStore]): ConsumerLag =
    Await.result(new KafkaLagMonitor(admin, consumer, stores).computeLag(), 30.seconds).toList match {
      case List(lag) => lag
      case lags => throw new AssertionError(s"one lag expected: $lags")
    }

  @Test def consumerGroupLag(): Unit = {
    val lag = lagOf(initKafkaConsumerGroupStores(config("stores.consumerGroup" -> group), admin))
    assertEquals(group, lag.name)
    // Lag is end offset minus committed offset: 5 - 2 = 3 and 3 - 1 = 2. The offset map holds the
    // committed offsets.
    assertEquals(Map(p0 -> 3L, p1 -> 2L), lag.lagByTopicPartition)
    assertEquals(Map(p0 -> 2L, p1 -> 1L), lag.offsetByTopicPartition)
    assertEquals(5L, lag.totalLag)
  }

  @Test def zookeeperLag(): Unit = {
    writeZnode("/offsets/zk-consumer", s"$topic:0=4,$topic:1=0")
    val lag = lagOf(initZookeeperStores(config("zookeeperServers" -> zookeeperServers, "stores.zookeeper" -> "zk-consumer:/offsets/zk-consumer")))
    assertEquals("zk-consumer", lag.name)
    // 5 - 4 = 1 and 3 - 0 = 3, giving a total of 4.
    assertEquals(Map(p0 -> 1L, p1 -> 3L), lag.lagByTopicPartition)
    assertEquals(4L, lag.totalLag)
  }

  @Test def consolePrintsTotalThenEachPartition(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      ConsoleLagOutput.outputLag(List(ConsumerLag(0L, "c1", 5L, Map(p0 -> 3L, p1 -> 2L), Map(p0 -> 2L, p1 -> 1L))))
    }
    assertEquals(List(
      "TotalLag consumer=[c1] value=[5]",
      s"TopicPartitionLag consumer=[c1] topic=[$topic] partition=[0] offset=[2] lag=[3]",
      s"TopicPartitionLag consumer=[c1] topic=[$topic] partition=[1] offset=[1] lag=[2]"),
      out.toString("UTF-8").split("\n").toList)
  }

  @Test def csvOffsetsKeepTopicsWithColonsAndDropBadEntries(): Unit = {
    assertEquals(Map(new TopicPartition("a:b", 3) -> 42L, p0 -> 7L),
      CsvOffsetDeserializer.deserialize(s"a:b:3=42,bad,$topic:x=1,$topic:0=7"))
    assertEquals(Map.empty, CsvOffsetDeserializer.deserialize(""))
  }

  @Test def storeEntriesDropEmptyAndMalformedOnes(): Unit = {
    // Empty list entries are skipped, and without the setting no store is made.
    assertEquals(List("a", "b"), initKafkaConsumerGroupStores(config("stores.consumerGroup" -> "a,,b"), admin).map(_.consumerGroup))
    assertEquals(Nil, initKafkaConsumerGroupStores(config(), admin))

    // No entry matches, so ZooKeeper is not needed: without zookeeperServers the runner would exit.
    assertEquals(Nil, initZookeeperStores(config("stores.zookeeper" -> "nocolon,,:/x")))
    // Splits at the last colon: a:b:c gives consumer a:b with path c.
    val stores = initZookeeperStores(config("zookeeperServers" -> zookeeperServers, "stores.zookeeper" -> "a:b:c,grp:/consumers/x"))
    assertEquals(List("a:b" -> "c", "grp" -> "/consumers/x"), stores.map(s => s.consumer -> s.path))
  }
}
