/*
 * Writes Kafka consumer lag to Elasticsearch as one bulk request per call. outputLag expands each
 * ConsumerLag into a total-lag document plus one document per topic-partition. The companion's
 * circe Encoder turns each document into JSON with a "type" field telling them apart, and
 * indexableEncoder hands that encoder to elastic4s. Each document goes to an index named from its
 * own UTC date, so one batch can span several indexes.
 */
package io.telvilin.kafka.output

import java.time.{Instant, ZoneOffset, ZonedDateTime}

import io.circe._
import io.circe.syntax._
import com.sksamuel.elastic4s.Indexable
import com.sksamuel.elastic4s.http.ElasticClient
import com.sksamuel.elastic4s.http.ElasticDsl._

import scala.concurrent.{ExecutionContext, Future}
import io.telvilin.kafka.ConsumerLag
import org.slf4j.LoggerFactory

sealed trait ElasticsearchKafkaLagMonitorDoc {
  val timestamp: Long
}

object ElasticsearchKafkaLagMonitorDoc {
  case class TotalLag(timestamp: Long,
                      consumer: String,
                      totalLag: Long) extends ElasticsearchKafkaLagMonitorDoc

  case class PartitionLag(timestamp: Long,
                          consumer: String,
                          topic: String,
                          partition: Int,
                          committedOffset: Long,
                          lag: Long) extends ElasticsearchKafkaLagMonitorDoc

  implicit val elasticsearchKafkaLagMonitorDoc: Encoder[ElasticsearchKafkaLagMonitorDoc] = Encoder.instance {
    case l: TotalLag => Json.obj(
      "@timestamp" := l.timestamp,
      "type" := "totalLag",
      "consumer" := l.consumer,
      "lag" := l.totalLag
    )
    case l: PartitionLag => Json.obj(
      "@timestamp" := l.timestamp,
      "type" := "partitionLag",
      "consumer" := l.consumer,
      "topic" := l.topic,
      "partition" := l.partition,
      "lag" := l.lag,
      "offset" := l.committedOffset
    )
  }

  /**
   * Lets any type with a circe Encoder be passed to indexInto(...).doc, serialised as JSON with no
   * whitespace.
   */
  implicit def indexableEncoder[T](implicit encoder: Encoder[T]): Indexable[T] = new Indexable[T] {
    override def json(t: T): String = encoder(t).noSpaces
  }
}

/**
  * Output Kafka lag to an Elasticsearch index.
  *
  * @param esHosts HTTP hosts of the Elasticsearch cluster. Comma separated.
  * @param indexPattern Pattern of the index to insert into, expanded with the UTC date
  *                     of each document. "kafka-lag-%Y-%M-%D" will insert into indexes
  *                     "kafka-lag-2017-9-9", "kafka-lag-2017-9-10", ...
  * @param docType Doc type to use (Doc "mapping" type to Elasticsearch)
  */
class ElasticsearchLagOutput(esHosts: String, indexPattern: String, docType: String)(implicit ec: ExecutionContext) extends LagOutput {
  import ElasticsearchKafkaLagMonitorDoc._
  val log = LoggerFactory.getLogger(getClass)

  val client = ElasticClient(com.sksamuel.elastic4s.http.ElasticProperties(esHosts))

  /**
   * Reads timestamp as epoch milliseconds. Month and day are not zero-padded, so 0 with
   * "kafka-lag-%Y-%M-%D" gives "kafka-lag-1970-1-1".
   */
  private def expandIndexPattern(timestamp: Long): String = {
    val dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC)
    indexPattern
      .replaceAll("%Y", dt.getYear.toString)
      .replaceAll("%M", dt.getMonthValue.toString)
      .replaceAll("%D", dt.getDayOfMonth.toString)
  }

  override def outputLag(lags: Iterable[ConsumerLag]): Future[Unit] = {
    val docs: Iterable[ElasticsearchKafkaLagMonitorDoc] = lags.flatMap { l =>
      val totalLag = TotalLag(l.timestamp, l.name, l.totalLag)
      // Partitions come from the offset map's keys, and a partition absent from
      // lagByTopicPartition gets lag -1. A consumer with two partitions yields three documents,
      // the total first.
      val topicPartitionLags = (for {
        tp <- l.offsetByTopicPartition.keysIterator
      } yield PartitionLag(l.timestamp, l.name, tp.topic, tp.partition,
        l.offsetByTopicPartition.getOrElse(tp, -1L),
        l.lagByTopicPartition.getOrElse(tp, -1L)
      )).toList
      totalLag :: topicPartitionLags
    }

    // One index action per document, with the index name worked out from that document's
    // timestamp.
    val executionResp = client.execute(
      bulk(
        docs.map(l => indexInto(expandIndexPattern(l.timestamp), docType).doc(l))
      )
    )

    // An error in the response is only logged and the Future still succeeds. A failure of execute
    // itself propagates as a failed Future.
    executionResp.map { r =>
      if (r.isError) {
        log.error(s"Elasticsearch error: ${r.error}")
      }
    }
  }

}
