/*
 * Runs KafkaLagMonitorRunner as a separate JVM with the test classpath, passing each setting as a
 * -D property, and reads its merged stdout and stderr line by line. runMonitor stops reading once
 * done accepts the lines gathered so far, kills the process at that point and returns its exit
 * code with those lines. The tests cover console output each interval against the shared test
 * hosts, exit code 2 for each missing setting, and exit code 1 when the lag pipeline fails.
 */
package io.telvilin.kafka

import java.io.{BufferedReader, InputStreamReader}

import io.telvilin.kafka.TestHosts._
import org.junit.Assert._
import org.junit.Test

/**
 * The runner started as its own process, as a user starts it, with -D settings.
 */
class KafkaLagMonitorRunnerTest {

  /** Output lines until `done` holds for them, when the process is stopped, or until it ends; and its exit code. */
  def runMonitor(settings: (String, String)*)(done: Seq[String] => Boolean = _ => false): (Int, Seq[String]) = {
    val command = Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")) ++
      settings.map { case (k, v) => s"-Dtelvilin.kafka.monitor.$k=$v" } :+ "io.telvilin.kafka.KafkaLagMonitorRunner"
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output = new BufferedReader(new InputStreamReader(process.getInputStream, "UTF-8"))
    var lines = Vector.empty[String]
    var line = output.readLine()
    // Once done holds, the next line has already been read and is dropped, and it leaves line
    // non-null.
    while (line != null && !done(lines)) { lines :+= line; line = output.readLine() }
    // A null line means the process closed its output, so only a process stopped early is killed,
    // and waitFor then yields its exit code.
    if (line != null) process.destroyForcibly()
    (process.waitFor(), lines)
  }

  @Test(timeout = 120000) def startsAndOutputsLagEveryInterval(): Unit = {
    writeZnode("/offsets/runner", s"$topic:0=5")
    val (_, lines) = runMonitor("kafkaServers" -> kafkaServers, "zookeeperServers" -> zookeeperServers,
      "stores.consumerGroup" -> group, "stores.zookeeper" -> "zk-consumer:/offsets/runner", "interval" -> "1s"
    )(_.count(_.startsWith("TotalLag consumer=[test-group]")) == 2)
    assertTrue(lines.exists(_.contains("Kafka log monitor started with interval [1000 milliseconds]")))
    assertEquals(2, lines.count(_ == "TotalLag consumer=[test-group] value=[5]"))
    // The znode commits offset 5 on partition 0, whose end offset is also 5, so the lag is 0.
    assertTrue(lines.contains("TotalLag consumer=[zk-consumer] value=[0]"))
    assertTrue(lines.contains(s"TopicPartitionLag consumer=[test-group] topic=[$topic] partition=[1] offset=[1] lag=[2]"))
  }

  @Test(timeout = 120000) def missingSettingsExitWith2(): Unit = {
    val kafka = "kafkaServers" -> "127.0.0.1:1"
    for ((settings, error) <- Seq(
      Seq("stores.consumerGroup" -> "g1") -> "No Kafka server specified!",
      Seq(kafka) -> "No consumer offset store configured! Quitting!",
      Seq(kafka, "stores.zookeeper" -> "zk:/x") -> "No Zookeeper server specified!",
      Seq(kafka, "stores.consumerGroup" -> "g1", "output.elasticsearch.enabled" -> "true") -> "No Elasticsearch server specified!")) {
      // Each case leaves out one required setting, so the runner must log the matching error and
      // exit with 2.
      val (exitCode, lines) = runMonitor(settings: _*)()
      assertTrue(lines.mkString("\n"), lines.exists(l => l.contains("ERROR") && l.contains(error)))
      assertEquals(2, exitCode)
    }
  }

  @Test(timeout = 120000) def failingLagComputationExitsWith1(): Unit = {
    val (exitCode, lines) = runMonitor("kafkaServers" -> kafkaServers, "zookeeperServers" -> zookeeperServers,
      "stores.zookeeper" -> "zk-consumer:/offsets/missing")()
    assertTrue(lines.mkString("\n"), lines.exists(_.contains("ERROR i.t.kafka.KafkaLagMonitorRunner$ - Kafka monitor pipeline terminated with exception")))
    assertEquals(1, exitCode)
  }
}
