/*
 * Stand-in for the dialer's download server, another program: serves one file over HTTP on localhost,
 * at the port that the app's dialer_download_url names, with status 200 and an ETag made from the
 * file's content, so a changed file gives a new ETag. The file is read again on every request.
 * Start from the project's root: java stubs/DownloadServer.java FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class DownloadServer
{
	public static final int PORT = 8771;

	public static void main(String[] args) throws IOException
	{
		Path file = Paths.get(args[0]);
		start(file, PORT);
		System.out.println("Serving " + file.toAbsolutePath() + " at http://localhost:" + PORT + "/");
	}

	public static HttpServer start(Path file, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("ETag", "\"" + sha256(body) + "\"");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
			catch (IOException e)
			{
				// The client asked for the headers only and closed the connection.
			}
		});
		server.start();
		return server;
	}

	private static String sha256(byte[] body)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
