/*
 * Snapshot of committed offsets per partition with the time it was read and the owning name, plus
 * the interface every offset source implements.
 */
package io.telvilin.kafka.store

import org.apache.kafka.common.TopicPartition

case class CommittedPartitionOffsets(timestamp: Long, name: String, offsetMap: Map[TopicPartition, Long])

trait OffsetStore {

  def getCommittedPartitionOffset(): CommittedPartitionOffsets

}
