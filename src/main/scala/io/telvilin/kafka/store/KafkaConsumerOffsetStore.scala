/*
 * Reads one consumer group's committed offsets through the Kafka admin client and stamps them with
 * the current time and group name.
 */
package io.telvilin.kafka.store

import org.apache.kafka.clients.admin.AdminClient
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

class KafkaConsumerOffsetStore(val consumerGroup: String)
                              (adminClient: AdminClient) extends OffsetStore {

  val log = LoggerFactory.getLogger(this.getClass)

  override def getCommittedPartitionOffset(): CommittedPartitionOffsets = {
    val res = adminClient.listConsumerGroupOffsets(consumerGroup)
    // Blocks the caller on get() until the broker responds; a failed request surfaces as an
    // exception here. Only each partition's offset is kept, not its metadata.
    val offsetMap = res.partitionsToOffsetAndMetadata().get().entrySet().iterator().asScala
      .map(e => e.getKey -> e.getValue.offset())
      .toMap

    CommittedPartitionOffsets(System.currentTimeMillis(), consumerGroup, offsetMap)
  }

}
