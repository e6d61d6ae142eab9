/*
 * Stand-in for the news server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the widget's getWidgetList and getNews packets from the headlines it holds (by default
 * those of newsserver.txt) and serves a PNG picture for each headline. Start it alone with
 * `mvn -q compile exec:java -Dexec.args=PORT` and put the URL it prints into newswidget.server.
 */
package com.tencent.newswidget.stub;

import com.qq.info.iphone.Article;
import com.qq.info.iphone.News;
import com.qq.jce.wup.UniAttribute;
import com.qq.jce.wup.UniPacket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.newswidget.util.PacketCodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class NewsServer implements HttpHandler
{
	private final HttpServer		http;

	private final AtomicInteger		packets	= new AtomicInteger();

	/** The headlines: channel id, article id, title, summary and article text each. */
	private volatile List<String[]>	items;

	public NewsServer(int port) throws IOException
	{
		items = load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException
	{
		NewsServer server = new NewsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-Dnewswidget.server=" + server.url());
	}

	private static List<String[]> load() throws IOException
	{
		List<String[]> items = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				NewsServer.class.getResourceAsStream("/newsserver.txt"), StandardCharsets.UTF_8));
		try
		{
			for (String line; null != (line = reader.readLine());)
				if (!line.startsWith("#") && !line.trim().isEmpty())
					items.add(line.split("\t"));
		}
		finally
		{
			reader.close();
		}
		return items;
	}

	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	public void setItems(List<String[]> items)
	{
		this.items = items;
	}

	/** How many news packets it has answered. */
	public int packets()
	{
		return packets.get();
	}

	public void stop()
	{
		http.stop(0);
	}

	/** The colour of the picture of headline index. */
	public static int imageColor(int index)
	{
		return Color.HSBtoRGB(0.5f + index / 7f, 0.7f, 0.8f);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod()) && path.matches("/img/\\d+\\.png"))
				picture(exchange, Integer.parseInt(path.replaceAll("\\D", "")));
			else if ("POST".equals(exchange.getRequestMethod()))
				answer(exchange);
			else
				reply(exchange, 404, new byte[0]);
		}
		catch (RuntimeException e)
		{
			reply(exchange, 400, new byte[0]);
		}
	}

	private void picture(HttpExchange exchange, int index) throws IOException
	{
		if (index >= items.size())
		{
			reply(exchange, 404, new byte[0]);
			return;
		}
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, imageColor(index));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		reply(exchange, 200, png.toByteArray());
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		UniPacket request = new UniPacket();
		request.decode(exchange.getRequestBody().readAllBytes());
		UniAttribute params = new UniAttribute();
		params.decode(PacketCodec.decode((byte[]) request.get("cannon")));

		List<String[]> items = this.items;
		UniAttribute result = new UniAttribute();
		if ("getWidgetList".equals(request.getFuncName()))
		{
			int start = (Integer) params.get("start");
			int end = Math.min(items.size(), start + (Integer) params.get("count"));
			ArrayList<News> list = new ArrayList<News>();
			String pictures = url().replace("/api", "/img/");
			for (int i = start; i < end; i++)
			{
				String[] item = items.get(i);
				list.add(new News(item[0], item[1], item[2], item[3], pictures + i + ".png"));
			}
			result.put("newslist", list);
		}
		else if ("getNews".equals(request.getFuncName()))
		{
			for (String[] item : items)
				if (item[0].equals(params.get("channelid")) && item[1].equals(params.get("articleid")))
					result.put("article", new Article(item[2], item[4]));
		}

		UniPacket response = new UniPacket();
		response.setFuncName(request.getFuncName());
		response.put("cannon", result.get("newslist") == null && result.get("article") == null ? new byte[0]
				: PacketCodec.encode(result.encode()));
		packets.incrementAndGet();
		reply(exchange, 200, response.encode());
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
