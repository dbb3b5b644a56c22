/*
 * Reads the application config, builds a Kafka admin client and consumer, offset stores backed by
 * Zookeeper or Kafka consumer groups, and the enabled lag outputs, then runs an Akka Streams loop
 * that computes lag on a fixed interval and hands each result to every output. The Kafka clients
 * must be created first because the consumer-group stores reuse the admin client. Missing required
 * settings or an empty store list end the process with status 2. Any end of the loop, normal or
 * failed, ends it with status 1.
 */
package io.telvilin.kafka

import java.util.Properties

import akka.actor.ActorSystem
import akka.stream.{ActorMaterializer, Materializer}
import akka.stream.scaladsl.{Sink, Source}
import com.typesafe.config.{Config, ConfigFactory}
import org.I0Itec.zkclient.ZkClient
import org.I0Itec.zkclient.serialize.ZkSerializer
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import io.telvilin.kafka.output._
import io.telvilin.kafka.store.{CsvOffsetDeserializer, KafkaConsumerOffsetStore, ZookeeperOffsetStore}

/**
  * Utility to initiate the KafkaLagMonitor from config.
  */
object KafkaLagMonitorRunner {

  val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Accepts only Strings and uses UTF-8 both ways, so node data read through the ZkClient comes
   * back as a String.
   */
  val zookeeperSerializer = new ZkSerializer {
    def serialize(data: Object): Array[Byte] = {
      if (data.isInstanceOf[String])
        data.asInstanceOf[String].getBytes("UTF-8")
      else
        throw new IllegalArgumentException("Unexpected data")
    }

    def deserialize(bytes: Array[Byte]): Object = {
      new String(bytes, "UTF-8")
    }
  }

  /**
   * Exits with status 2 when no Kafka servers are configured; the admin client and consumer are
   * built from the same Properties.
   */
  def initKafka(config: Config): (AdminClient, KafkaConsumer[String, String]) = {
    if (!config.hasPath("telvilin.kafka.monitor.kafkaServers")) {
      log.error("No Kafka server specified!")
      System.exit(2)
    }

    val props = new Properties
    props.setProperty("bootstrap.servers", config.getString("telvilin.kafka.monitor.kafkaServers"))
    props.setProperty("key.deserializer", classOf[ByteArrayDeserializer].getName)
    props.setProperty("value.deserializer", classOf[ByteArrayDeserializer].getName)

    val adminClient = AdminClient.create(props)
    val consumer = new KafkaConsumer[String, String](props)
    (adminClient, consumer)
  }

  /**
   * Splits on commas and drops empty entries, so an empty setting yields no stores and "a,,b"
   * yields two; names are not trimmed.
   */
  def initKafkaConsumerGroupStores(config: Config, adminClient: AdminClient): Iterable[KafkaConsumerOffsetStore] = {
    val csStoresStr = config.getString("telvilin.kafka.monitor.stores.consumerGroup")
    csStoresStr.split(",").toList
      .filter(_.nonEmpty)
      .map { csGroupName =>
        log.info(s"Configured Kafka consumer group [$csGroupName]")
        new KafkaConsumerOffsetStore(csGroupName)(adminClient)
      }
  }

  def initZookeeper(config: Config): ZkClient = {
    if (!config.hasPath("telvilin.kafka.monitor.zookeeperServers")) {
      log.error("No Zookeeper server specified!")
      System.exit(2)
    }
    val client = new ZkClient(config.getString("telvilin.kafka.monitor.zookeeperServers"))
    client.setZkSerializer(zookeeperSerializer)
    client
  }

  def initZookeeperStores(config: Config): Iterable[ZookeeperOffsetStore] = {
    // Lazy, so Zookeeper is contacted, and its server setting checked, only when at least one
    // entry matches the pattern.
    lazy val zkClient = initZookeeper(config)
    // The greedy first group splits at the last colon: "grp:/consumers/grp" gives name "grp" and
    // path "/consumers/grp"; an entry with no colon is logged and skipped.
    val zkStoreRE = """(.+):(.+)""".r
    val zkStoresStr = config.getString("telvilin.kafka.monitor.stores.zookeeper")

    zkStoresStr.split(",").toList
      .filter(_.nonEmpty)
      .flatMap {
        case zkStoreRE(name, path) =>
          log.info(s"Configured Zookeeper consumer [$name] with path [$path]")
          Some(new ZookeeperOffsetStore(name, path)(zkClient, CsvOffsetDeserializer))
        case invalidZkConf =>
          log.error(s"Invalid Zookeeper store configuration [$invalidZkConf]. Ignoring...")
          None
      }
  }

  /**
   * Each output is enabled separately; Elasticsearch also needs a servers setting or the process
   * exits with status 2.
   */
  def initOutputs(config: Config)(implicit ec: ExecutionContext): Iterable[LagOutput] = {
    val console =
      if (config.getBoolean("telvilin.kafka.monitor.output.console.enabled")) {
        log.info("Enabled console output")
        Some(ConsoleLagOutput)
      } else None

    val elasticsearch =
      if (config.getBoolean("telvilin.kafka.monitor.output.elasticsearch.enabled")) {
        if (!config.hasPath("telvilin.kafka.monitor.output.elasticsearch.servers")) {
          log.error("No Elasticsearch server specified!")
          System.exit(2)
        }

        val servers = config.getString("telvilin.kafka.monitor.output.elasticsearch.servers")
        val indexPattern = config.getString("telvilin.kafka.monitor.output.elasticsearch.indexPattern")
        val docType = config.getString("telvilin.kafka.monitor.output.elasticsearch.docType")

        log.info(s"Enabled Elasticsearch output servers=[$servers] indexPattern=[$indexPattern] docType=[$docType]")
        Some(new ElasticsearchLagOutput(servers, indexPattern, docType))
      } else None

    // Disabled outputs drop out here, so the list may be empty and lag is still computed each
    // tick.
    List(console, elasticsearch).flatten
  }

  def main(args: Array[String]): Unit = {
    implicit val ec = ExecutionContext.Implicits.global
    val config = ConfigFactory.load()

    val (kafkaAdmin, kafkaConsumer) = initKafka(config)

    val consumerGroupStores = initKafkaConsumerGroupStores(config, kafkaAdmin)
    val zookeeperStores = initZookeeperStores(config)
    // Zookeeper stores come first; the process quits if neither kind is configured.
    val stores = zookeeperStores ++ consumerGroupStores
    if (stores.isEmpty) {
      log.error("No consumer offset store configured! Quitting!")
      System.exit(2)
    }

    val lagMonitor = new KafkaLagMonitor(kafkaAdmin, kafkaConsumer, stores)

    val lagOutputs = initOutputs(config)

    implicit val system: ActorSystem = ActorSystem("KafkaMonitorRunner")
    implicit val mat: Materializer = ActorMaterializer()

    val interval = config.getDuration("telvilin.kafka.monitor.interval").toMillis.millis
    // Ticks start at once; each mapAsync(1) lets one step run at a time, and all outputs for one
    // result are awaited before the next tick is used. A failed output future fails the whole
    // stream.
    val done = Source.tick(0.millis, interval, ())
      .mapAsync(1)(_ => lagMonitor.computeLag())
      .mapAsync(1)(lags => Future.sequence(lagOutputs.map(_.outputLag(lags))).map(_ => ()))
      .runWith(Sink.ignore)

    // The tick source never completes by itself, so any completion is treated as fatal.
    done.andThen {
      case Success(_) =>
        log.error("Kafka monitor pipeline terminated successfully! This should not happen")
        System.exit(1)
      case Failure(ex) =>
        log.error("Kafka monitor pipeline terminated with exception", ex)
        System.exit(1)
    }

    // Logged as soon as the stream starts; main returns while the actor system keeps the process
    // running.
    log.info(s"Kafka log monitor started with interval [$interval]")
  }

}
