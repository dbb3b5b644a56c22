/*
 * Turns a comma-separated offset string into a map from topic partition to offset, skipping and
 * logging entries that do not parse.
 */
package io.telvilin.kafka.store

import org.apache.kafka.common.TopicPartition
import org.slf4j.LoggerFactory

trait OffsetDeserializer {
  def deserialize(data: String): Map[TopicPartition, Long]
}

object CsvOffsetDeserializer extends OffsetDeserializer {
  val log = LoggerFactory.getLogger(this.getClass)

  /**
   * The greedy topic group takes everything up to the last colon, so "a:b:3=120" yields topic
   * "a:b", partition 3, offset 120.
   */
  val topicPartitionOffsetRE = """(.+):(\d+)=(\d+)""".r

  override def deserialize(data: String): Map[TopicPartition, Long] = {
    // An empty string yields one empty entry, which is logged and dropped; a repeated partition
    // keeps its last offset.
    data.split(",").iterator.flatMap({
      case topicPartitionOffsetRE(topic, partition, offset) =>
        Some(new TopicPartition(topic, partition.toInt) -> offset.toLong)

      case topicPartitionOffsetStr =>
        log.warn(s"Invalid zookeeper offset map: '${topicPartitionOffsetStr}'")
        None
    }).toMap
  }

}
