/*
 * Provides the shared fixtures: a lazily started ZooKeeper and Kafka broker, the topic and group
 * names, a znode writer and a config builder. Reading kafkaServers first forces zookeeperServers,
 * because the broker connects to it. It then creates the topic, produces the messages and commits
 * the group's offsets before returning the bootstrap address, so every user of that address finds
 * the data in place. config layers the given settings over ConfigFactory.load(), so they win over
 * the loaded defaults.
 */
package io.telvilin.kafka

import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.{Collections, Properties}

import com.typesafe.config.{Config, ConfigFactory}
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.Time
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

import scala.collection.JavaConverters._

/**
 * A real ZooKeeper server and a real Kafka broker on loopback ports, started once per test JVM, and
 * a topic of two partitions with 5 and 3 messages, of which group "test-group" committed 2 and 1.
 */
object TestHosts {
  val topic = "lag-topic"
  val group = "test-group"

  lazy val zookeeperServers: String = {
    val dir = Files.createTempDirectory("zookeeper").toFile
    // Port 0 picks a free port and 100 caps client connections; the real port is read back below.
    val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
    // One temporary directory holds both snapshots and the transaction log, and the tick time is
    // 2000 milliseconds.
    factory.startup(new ZooKeeperServer(dir, dir, 2000))
    s"127.0.0.1:${factory.getLocalPort}"
  }

  lazy val kafkaServers: String = {
    val props = new Properties
    // Base broker settings come from kafka.properties on the test classpath, and the lines below
    // override the listener, the ZooKeeper address and the log directory.
    props.load(getClass.getResourceAsStream("/kafka.properties"))
    props.setProperty("listeners", "PLAINTEXT://127.0.0.1:0")
    props.setProperty("zookeeper.connect", zookeeperServers)
    props.setProperty("log.dirs", Files.createTempDirectory("kafka").toString)
    val server = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, None, false)
    server.startup()
    val servers = s"127.0.0.1:${server.boundPort(ListenerName.normalised("PLAINTEXT"))}"

    val clientProps = Map[String, AnyRef]("bootstrap.servers" -> servers).asJava
    val admin = AdminClient.create(clientProps)
    // Replication factor 1 is all a single broker can hold, and get() blocks until the topic
    // exists.
    admin.createTopics(Collections.singleton(new NewTopic(topic, 2, 1.toShort))).all().get()
    val producer = new KafkaProducer[String, String](clientProps, new StringSerializer, new StringSerializer)
    for ((partition, count) <- Seq(0 -> 5, 1 -> 3); i <- 1 to count)
      // Each send is awaited, so the end offsets are exactly 5 and 3 when this block returns.
      producer.send(new ProducerRecord(topic, partition, null, s"message $i")).get()
    producer.close()
    // Committed offsets 2 and 1 give test-group lags of 3 and 2.
    admin.alterConsumerGroupOffsets(group, Map(
      new TopicPartition(topic, 0) -> new OffsetAndMetadata(2),
      new TopicPartition(topic, 1) -> new OffsetAndMetadata(1)).asJava).all().get()
    admin.close()
    servers
  }

  /** Writes the znode through the runner's client, so with its zookeeperSerializer. */
  def writeZnode(path: String, data: String): Unit = {
    val zkClient = KafkaLagMonitorRunner.initZookeeper(config("zookeeperServers" -> zookeeperServers))
    // true also creates missing parent znodes such as /offsets.
    zkClient.createPersistent(path, true)
    zkClient.writeData(path, data)
    zkClient.close()
  }

  /** The monitor's settings as ConfigFactory.load() gives them, with these keys under telvilin.kafka.monitor. */
  def config(settings: (String, String)*): Config =
    // toMap keeps the last value of a repeated key, and withFallback lets the given values
    // override the loaded ones.
    ConfigFactory.parseMap(settings.map { case (k, v) => s"telvilin.kafka.monitor.$k" -> v }.toMap.asJava)
      .withFallback(ConfigFactory.load())
}
