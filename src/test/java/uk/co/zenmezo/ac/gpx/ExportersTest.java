/*
 * Exercises each TripWriter in the call order the write helper follows: setOutput, setResources,
 * one writeTrack summary, one writePoint, then close. It then checks the text that reached the
 * StringWriter, and GPX and KML output must also parse as XML. The last test runs
 * TripExporter.export on a stored trip and checks that a Writer failing with IOException yields
 * false.
 */
package uk.co.zenmezo.ac.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.co.zenmezo.ac.AppTest;
import uk.co.zenmezo.ac.service.TripStorage;

public class ExportersTest extends AppTest {

	private String write(TripWriter writer, String name, String comment) throws IOException {
		StringWriter out = new StringWriter();
		writer.setOutput(out);
		writer.setResources(app.getResources());
		// 20 km/h max, 2000 m, 1000 s to 3601000 s, altitudes 90 to 500 m
		writer.writeTrack(name, comment, 1000, 3601000, TimeZone.getTimeZone("UTC"), 20, 10, 15, 2000, 1800000, 60000,
				250, 6.5f, 90, 500);
		// Longitude, latitude, altitude, then time 0, which GPX shows as the epoch.
		writer.writePoint(-0.1f, 51.5f, 100f, 0);
		writer.close();
		return out.toString();
	}

	private static void assertWellFormed(String xml) throws Exception {
		// Parsing throws on malformed XML, so returning normally is the assertion.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void gpxEscapesTextAndWritesTimesInUtc() throws Exception {
		TimeZone local = TimeZone.getDefault();
		// With a zone west of UTC as default, local-time output would read 1969-12-31T19:00
		// instead of 00:00Z.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		String gpx = write(new GpxExporter(), "A & <B>", null);
		TimeZone.setDefault(local);
		assertWellFormed(gpx);
		// The name element joins name and comment with a space, so a null comment appears as null,
		// while the markup characters are escaped.
		assertTrue(gpx.contains("<name>A &amp; &lt;B&gt; null</name>"));
		assertTrue(gpx.contains("<trkpt lon=\"-0.1\" lat=\"51.5\">\r\n\t\t\t\t<ele>100.0</ele>\r\n\t\t\t\t<time>1970-01-01T00:00:00Z</time>"));
	}

	@Test
	public void csvHasAHeaderAndAQuotedRowAPoint() throws Exception {
		String[] lines = write(new CsvExporter(), "x", "y").split("\r\n");
		assertEquals(2, lines.length);
		assertEquals("\"time\",\"longitude\",\"latitude\",\"altitude\"", lines[0]);
		assertTrue(lines[1].endsWith("\",\"-0.1\",\"51.5\",\"100.0\""));
	}

	@Test
	public void kmlSummaryHoldsBothUnitSystems() throws Exception {
		String kml = write(new KmlExporter(), "A & <B>", null);
		assertWellFormed(kml);
		// KML turns each of &, < and > into a space instead of escaping it, and a null comment
		// gives an empty description.
		assertTrue(kml.contains("<name>A    B </name>"));
		assertTrue(kml.contains("<description></description>"));
		// Duration is 3601000 minus 1000 ms; 20 km/h is 12.4 mph, 2000 m is 1.24 mi and 90 m is
		// 98.4 yds, each rounded as shown.
		String[] values = { "duration\"><value>3600000", "max_speed_metric\"><value>20 km/h", "max_speed_imperial\"><value>12 mph",
				"total_distance_metric\"><value>2.0 km", "total_distance_imperial\"><value>1.2 mi", "total_time\"><value>01:00",
				"moving_time\"><value>30:00", "calories\"><value>250<", "mets\"><value>6.5<", "min_altitude_imperial\"><value>98 yds",
				"max_altitude_metric\"><value>500 m", "<coordinates>\r\n-0.1,51.5,100.0\r\n" };
		for (String value : values) {
			assertTrue(value, kml.contains(value));
		}
	}

	@Test
	public void exportReportsAFailedWrite() throws Exception {
		long id = storeTrip("Trip", "", 2);
		TripStorage storage = TripStorage.getInstance(app);
		TripWriter kml = new KmlExporter();
		kml.setResources(app.getResources());
		kml.setOutput(new StringWriter());
		assertTrue(TripExporter.export(storage, id, null, kml, app.getResources()));
		// Every write fails, so export must report false instead of throwing.
		kml.setOutput(new Writer() {
			public void write(char[] b, int off, int len) throws IOException {
				throw new IOException("disk full");
			}
			public void flush() {
			}
			public void close() {
			}
		});
		assertFalse(TripExporter.export(storage, id, null, kml, app.getResources()));
		storage.release();
	}
}
