package com.zenmenix.weekly.api;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import com.zenmenix.weekly.Loopers;

import server.MagazineServer;

/**
 * Starts the stand-in server on a free port over a copy of stubs/server/data plus the test's own
 * files, and points the app's plain-http hosts at it through the proxy properties.
 */
public class ServerRule extends ExternalResource {
	private final TemporaryFolder folder = new TemporaryFolder();
	private final String[] extraFiles;
	public MagazineServer server;
	public File data;

	/** extraFiles: name, content, name, content... */
	public ServerRule(String... extraFiles) {
		this.extraFiles = extraFiles;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		data = folder.newFolder("data");
		Path from = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// the statistics log a run of the start leaves there is not sample data
				if (!f.endsWith("census.log")) Files.copy(f, data.toPath().resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		for (int i = 0; i < extraFiles.length; i += 2) {
			Files.write(new File(data, extraFiles[i]).toPath(), extraFiles[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		server = new MagazineServer(data);
		server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	/** The statistics the server has logged so far, "" before the first. */
	public String census() {
		try {
			return new String(Files.readAllBytes(new File(data, "census.log").toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Override
	protected void after() {
		try {
			Loopers.settle();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		folder.delete();
	}
}
