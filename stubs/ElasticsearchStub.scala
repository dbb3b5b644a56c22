// Stand-in for Elasticsearch, which is not served here as a server. It serves only what the
// monitor's Elasticsearch output calls, POST /_bulk, keeping each document in memory under its
// index, and GET /<index>/_search to read back what was stored. Built with the tests, not shipped.
package stubs

import java.net.InetSocketAddress

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.io.Source

object ElasticsearchStub {
  val mapper = new ObjectMapper
  val docsByIndex = mutable.Map[String, mutable.Buffer[JsonNode]]()

  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt)
    println(s"Elasticsearch stand-in listening on http://127.0.0.1:${server.getAddress.getPort}")
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath
      val (status, body) = (exchange.getRequestMethod, path) match {
        case ("POST", "/_bulk") => 200 -> bulk(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
        case ("GET", _) if path.endsWith("/_search") => 200 -> search(path.stripPrefix("/").stripSuffix("/_search"))
        case _ => 404 -> s"""{"error":"not served by the stand-in: ${exchange.getRequestMethod} $path"}"""
      }
      val bytes = body.getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  /** Newline-delimited pairs of an index action and its document. */
  def bulk(request: String): String = {
    val items = request.split("\n").filter(_.trim.nonEmpty).grouped(2).map { case Array(action, source) =>
      val meta = mapper.readTree(action).get("index")
      val index = meta.get("_index").asText
      val id = docsByIndex.synchronized {
        val docs = docsByIndex.getOrElseUpdate(index, mutable.Buffer())
        docs += mapper.readTree(source)
        // The id is the document's 1-based position in its index, and any _id in the action is
        // ignored, whereas real Elasticsearch keeps a given _id.
        docs.size
      }
      val item = mapper.createObjectNode()
      item.putObject("index").put("_index", index).put("_type", meta.path("_type").asText)
        .put("_id", id.toString).put("status", 201)
      item
    }.toList
    val response = mapper.createObjectNode().put("took", 1).put("errors", false)
    response.putArray("items").addAll(items.asJava)
    response.toString
  }

  def search(index: String): String = {
    // An unknown index gives empty hits and every document comes back, whereas real Elasticsearch
    // answers 404 and returns 10 hits by default.
    val docs = docsByIndex.synchronized(docsByIndex.getOrElse(index, Nil).toList)
    val response = mapper.createObjectNode()
    val hits = response.putObject("hits").put("total", docs.size).putArray("hits")
    docs.foreach(doc => hits.addObject().put("_index", index).set[JsonNode]("_source", doc))
    response.toString
  }
}
