/*
 * Checks the Elasticsearch output end to end against the in-memory stub. It builds the outputs
 * from config with only Elasticsearch enabled and pushes two consumer lags, dated on different UTC
 * days, through that single output. It then reads each daily index back over HTTP and compares the
 * stored JSON documents in order.
 */
package io.telvilin.kafka

import java.time.Instant

import com.fasterxml.jackson.databind.ObjectMapper
import io.telvilin.kafka.TestHosts.config
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test
import stubs.ElasticsearchStub

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.io.Source

class ElasticsearchLagOutputTest {

  @Test def bulkWritesEachDocIntoTheIndexOfItsUtcDate(): Unit = {
    // Port 0 lets the system pick a free port, and the bound port is read back for the server URL.
    val port = ElasticsearchStub.start(0).getAddress.getPort
    val outputs = KafkaLagMonitorRunner.initOutputs(config("output.console.enabled" -> "false",
      "output.elasticsearch.enabled" -> "true", "output.elasticsearch.servers" -> s"http://127.0.0.1:$port"))
    val (p0, p1) = (new TopicPartition("t", 0), new TopicPartition("t", 1))
    // 23:30 UTC falls on the 9th and the 10th, so the index is picked by UTC date, with month and
    // day written without leading zeros.
    val day1 = Instant.parse("2017-09-09T23:30:00Z").toEpochMilli
    val day2 = Instant.parse("2017-09-10T23:30:00Z").toEpochMilli
    Await.result(outputs.head.outputLag(List(
      ConsumerLag(day1, "c1", 5L, Map(p0 -> 3L, p1 -> 2L), Map(p0 -> 20L, p1 -> 10L)),
      ConsumerLag(day2, "c2", 4L, Map(p0 -> 4L), Map(p0 -> 30L)))), 30.seconds)

    def docs(index: String) = new ObjectMapper()
      .readTree(Source.fromURL(s"http://127.0.0.1:$port/$index/_search", "UTF-8").mkString)
      .get("hits").get("hits").elements().asScala.map(_.get("_source").toString).toList

    assertEquals(1, outputs.size)
    // Each lag gives one totalLag document and then one partitionLag document per partition, p0
    // before p1, all under the lag's own timestamp.
    assertEquals(List(
      s"""{"@timestamp":$day1,"type":"totalLag","consumer":"c1","lag":5}""",
      s"""{"@timestamp":$day1,"type":"partitionLag","consumer":"c1","topic":"t","partition":0,"lag":3,"offset":20}""",
      s"""{"@timestamp":$day1,"type":"partitionLag","consumer":"c1","topic":"t","partition":1,"lag":2,"offset":10}"""),
      docs("kafka-lag-2017-9-9"))
    assertEquals(List(
      s"""{"@timestamp":$day2,"type":"totalLag","consumer":"c2","lag":4}""",
      s"""{"@timestamp":$day2,"type":"partitionLag","consumer":"c2","topic":"t","partition":0,"lag":4,"offset":30}"""),
      docs("kafka-lag-2017-9-10"))
  }
}
