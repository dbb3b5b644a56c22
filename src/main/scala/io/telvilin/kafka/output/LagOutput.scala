/*
 * Common sink interface that receives a batch of consumer lags and reports completion as a future.
 */
package io.telvilin.kafka.output

import io.telvilin.kafka.ConsumerLag

import scala.concurrent.Future

trait LagOutput {
  def outputLag(lags: Iterable[ConsumerLag]): Future[Unit]
}
