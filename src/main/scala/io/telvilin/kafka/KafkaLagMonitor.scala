/*
 * Computes per-group consumer lag asynchronously on the implicit execution context. Committed
 * offsets come from each offset store, end offsets for the union of their partitions are fetched
 * in one consumer call, and each group's lag is end minus committed per partition.
 */
package io.telvilin.kafka

import io.telvilin.kafka.store.{CommittedPartitionOffsets, OffsetStore}
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition

import scala.concurrent.{ExecutionContext, Future}
import scala.collection.JavaConverters._

case class ConsumerLag(timestamp: Long, name: String, totalLag: Long, lagByTopicPartition: Map[TopicPartition, Long], offsetByTopicPartition: Map[TopicPartition, Long])

class KafkaLagMonitor(adminClient: AdminClient, consumer: KafkaConsumer[String, String], offsetStores: Iterable[OffsetStore])(implicit ec: ExecutionContext) {

  def computeLag(): Future[Iterable[ConsumerLag]] = Future {

    // Stores sharing a name collapse to one entry, because toMap keeps the last one.
    val committedPartitionOffsetByGroup: Map[String, CommittedPartitionOffsets] = offsetStores.iterator.map { os =>
      val osOffsets = os.getCommittedPartitionOffset()
      osOffsets.name -> osOffsets
    }.toMap

    // topic partitions that are being monitor (from offset read from storage)
    val topicPartitions = committedPartitionOffsetByGroup.valuesIterator.flatMap(_.offsetMap.keys).toSet

    val topicPartitionsEndOffsets = consumer.endOffsets(topicPartitions.asJavaCollection)

    committedPartitionOffsetByGroup.map {
      case (name, committedPartitionOffset) => {

        val lagByTopicPartition = committedPartitionOffset.offsetMap.map {
          case (tp, committedOffset) =>
            // A partition with no end offset gets lag zero. For example, end 150 and committed 120
            // give 30.
            val endOffset = topicPartitionsEndOffsets.getOrDefault(tp, committedOffset)
            val tpLag = endOffset - committedOffset
            tp -> tpLag
        }

        // An empty offset map gives 0.
        val totalLag = lagByTopicPartition.valuesIterator.sum

        // The timestamp is the store's, not the time of computing.
        ConsumerLag(committedPartitionOffset.timestamp, name, totalLag, lagByTopicPartition, committedPartitionOffset.offsetMap)
      }
    }
  }

}
