/*
 * Parses KML built from placemark fragments and checks the parser's rules by drawing the result
 * onto a map and reading back its polylines and markers. draw wraps the fragments in a Document,
 * parses the bytes, and then adds overlays before points, so lines and markers fill separate lists
 * in document order.
 */
package platform;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The KML parser's rules, read from what its placemarks draw on a map. */
@RunWith(RobolectricTestRunner.class)
public class OQKMLParserTest {
	GoogleMap map;

	private void draw(String placemarksAndStyles) {
		OQKMLParser parser = new OQKMLParser();
		parser.parseKML(("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ placemarksAndStyles + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
		// Each draw gets a fresh map, so the lists hold only this call's shapes.
		map = new MapView(RuntimeEnvironment.getApplication()).getMap();
		for (OQKMLParser.KMLPlacemark pm : parser.overlays()) pm.addToMap(map);
		for (OQKMLParser.KMLPlacemark pm : parser.points()) pm.addToMap(map);
	}

	private static String line(String styling, String coordinates) {
		return "<Placemark>" + styling + "<LineString><coordinates>" + coordinates + "</coordinates></LineString></Placemark>";
	}

	@Test
	public void linesTakeTheStyleTheyNameByIdOrTheirInlineOneWithColoursInAabbggrr() {
		// The walk style is declared after the lines that use it, so ids resolve across the whole
		// document, and an inline style wins over a styleUrl. Colours run alpha, blue, green, red:
		// 80563412 draws as 0x80123456 and ff0000ff as opaque red.
		draw(line("<styleUrl>#walk</styleUrl>", "1,2 3,4")
				+ line("<styleUrl>#walk</styleUrl><Style><LineStyle><color>ff0000ff</color><width>2</width></LineStyle></Style>", "1,2 3,4")
				+ line("<styleUrl>#nowhere</styleUrl>", "1,2 3,4")
				+ line("<Style><LineStyle><color>ff00ff00</color></LineStyle></Style>", "1,2 3,4")
				+ "<Style id=\"walk\"><LineStyle><color>80563412</color><width>3.5</width></LineStyle></Style>");
		List<Polyline> lines = map.getPolylines();
		assertEquals(0x80123456, lines.get(0).getColor());
		assertEquals(3.5f, lines.get(0).getWidth(), 0);
		assertEquals(0xffff0000, lines.get(1).getColor());
		assertEquals(2f, lines.get(1).getWidth(), 0);
		// an unknown style leaves the map's own line
		assertEquals(0xff000000, lines.get(2).getColor());
		assertEquals(10f, lines.get(2).getWidth(), 0);
		// a style without a width draws KML's default width
		assertEquals(1f, lines.get(3).getWidth(), 0);
	}

	@Test
	public void coordinateTuplesSplitOnAnyWhiteSpaceAndBadOnesDrawNothing() {
		// Tuples are split on newline, tab and space alike, longitude comes first so 1,2 becomes
		// LatLng(2, 1), and a third value is ignored.
		draw("<Placemark><name>Pier</name><Point><coordinates>\n\t-122.4,37.8,0\n</coordinates></Point></Placemark>"
				+ line("", "1,2,0\n3,4,0\t5,6")
				+ "<Placemark><name>Nowhere</name><Point><coordinates>abc</coordinates></Point></Placemark>"
				+ line("", "1,2 east,north"));
		// The line containing east,north draws nothing at all, not even its good tuple, and the
		// Nowhere point adds no marker.
		assertEquals(1, map.getPolylines().size());
		assertEquals(Arrays.asList(new LatLng(2, 1), new LatLng(4, 3), new LatLng(6, 5)), map.getPolylines().get(0).getPoints());
		List<Marker> pins = map.getMarkers();
		assertEquals(1, pins.size());
		assertEquals("Pier", pins.get(0).getTitle());
		assertEquals(new LatLng(37.8, -122.4), pins.get(0).getPosition());
	}
}
