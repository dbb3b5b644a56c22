/*
 * Prints each consumer's total lag, then one line per partition that has a committed offset, to
 * standard output, and returns an already completed future because all printing happens
 * synchronously before returning.
 */
package io.telvilin.kafka.output

import io.telvilin.kafka.ConsumerLag

import scala.concurrent.Future

object ConsoleLagOutput extends LagOutput {
  override def outputLag(lags: Iterable[ConsumerLag]): Future[Unit] = {
    lags.foreach({ l =>
      println(s"TotalLag consumer=[${l.name}] value=[${l.totalLag}]")
      l.offsetByTopicPartition.keys.foreach({ tp =>
        // A partition missing from either map prints -1 for that value rather than failing.
        println(s"TopicPartitionLag consumer=[${l.name}] topic=[${tp.topic()}] partition=[${tp.partition()}] offset=[${l.offsetByTopicPartition.getOrElse(tp, -1L)}] lag=[${l.lagByTopicPartition.getOrElse(tp, -1)}]")
      })
    })

    Future.successful(())
  }
}
