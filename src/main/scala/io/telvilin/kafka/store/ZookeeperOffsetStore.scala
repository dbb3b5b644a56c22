/*
 * Reads the raw offset string stored at one ZooKeeper node and converts it into a timestamped
 * offset snapshot with the supplied deserializer.
 */
package io.telvilin.kafka.store

import org.I0Itec.zkclient.ZkClient
import org.slf4j.{Logger, LoggerFactory}

class ZookeeperOffsetStore(val consumer: String, val path: String)
                          (zkClient: ZkClient, deserializer: OffsetDeserializer) extends OffsetStore {
  val log: Logger = LoggerFactory.getLogger(this.getClass)

  override def getCommittedPartitionOffset(): CommittedPartitionOffsets = {
    // The node's content is read on every call, so each snapshot reflects the latest write.
    val data: String = zkClient.readData(path)
    val offsetMap = deserializer.deserialize(data)

    CommittedPartitionOffsets(System.currentTimeMillis(), consumer, offsetMap)
  }

}
