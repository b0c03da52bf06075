/*
 * Parses KML bytes with a SAX reader into shared styles and placemarks, then draws those
 * placemarks on a Google map. parseKML resets all parser state and feeds the bytes to KMLHandler.
 * The handler sends each start and end tag to whichever element is open, either a top-level
 * KMLStyle or the current KMLPlacemark, which passes text on to its inline style or its geometry.
 * Text builds up in accum only while a flag allows it, and each end method converts that text and
 * clears it. After parsing, assignStyles resolves "#id" style references, and callers then use
 * overlays(), points() and each placemark's map methods.
 */
package platform;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OQKMLParser {
	/**
	 * Shared styles are keyed by their id attribute, and placemarks are kept in document order;
	 * parseKML replaces both on every call.
	 */
	private Hashtable<String, KMLStyle> _styles;
	private ArrayList<KMLPlacemark> _placemarks;
	/**
	 * These are the top-level Style and the Placemark the handler currently has open, or null when
	 * neither is open.
	 */
	KMLStyle _style;
	KMLPlacemark _placemark;

	public static OQColor colorWithKMLString(String kmlColorString)
	{
		int color = (int)Long.parseLong(kmlColorString, 16); // Integer.parseInt doesn't work while Long.parseLong will work and we don't expect negative numbers

		// KML colors are specified in BBGGRR format, rather than RRGGBB format.
		int a = (color >> 24) & 0xFF;
		int b = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int r = color & 0xFF;
		// Example: "ff0000ff" gives a=0xff, b=0x00, g=0x00, r=0xff, so Color.argb yields opaque
		// red.
		int argb = Color.argb(a, r, g, b);
		return new OQColor(argb);
	}
	
	public static ArrayList<LatLng> strToCoords(String str)
	{
		ArrayList<LatLng> result = new ArrayList<LatLng>();

		// Every run of whitespace, including newlines, becomes one space.
		String coordStr = str.replaceAll("\\s+", " "); // Multiple spaces get collapsed down to a single space
		String[] coords = coordStr.trim().split(" ");

		// Example: "-122.08,37.42,0 -122.09,37.43" gives two tokens and the LatLngs
		// (37.42,-122.08) and (37.43,-122.09); any altitude after the second comma is ignored. A
		// blank string leaves one empty token, so c[1] throws ArrayIndexOutOfBoundsException.
		for (String coord : coords) {
			String[] c = coord.split(",");
			String lng = c[0];
			String lat = c[1];
			// Each tuple is written longitude first, but LatLng takes latitude first.
			result.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
		}
		return result;
	}

	private void assignStyles()
	{
		for( KMLPlacemark pm : _placemarks )
		{
			// An inline style takes priority, so only placemarks without one are linked. Only
			// "#id" references are looked up, and an id with no matching shared style leaves style
			// null.
			if( pm.style == null && pm.styleUrl != null ) {
				String styleUrl = pm.styleUrl;
				if( styleUrl.startsWith("#") )
				{
					String styleID = styleUrl.substring(1);
					KMLStyle style = _styles.get(styleID);
					pm.style = style;
				}
			}
		}
	}

	public void parseKML(byte[] data)
	{
		// Resetting here lets the same instance parse another document, and any shapes from
		// earlier placemarks are no longer tracked.
		_styles = new Hashtable<String, KMLStyle>();
		_placemarks = new ArrayList<KMLPlacemark>();
		_style = null;
		_placemark = null;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			InputSource source = new InputSource(bais);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the reader fill localName, which every handler test
			// matches on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader rdr = sp.getXMLReader();
			// Do not resolve external entities
			try {
				rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			KMLHandler handler = new KMLHandler(this);
			rdr.setContentHandler(handler);
			rdr.parse(source);

			// Styles are resolved only after the whole document is read, because a styleUrl may
			// refer to a Style defined later. If any step throws, the catch below skips this step,
			// and the placemarks parsed so far stay without shared styles.
			assignStyles();
		} catch (Exception e) {
			OQLog.logException(e);
			OQLog.logCritical("Unable to parse KML");
		}
	}

	/**
	 * The result keeps document order. Placemarks of type None, meaning they have no recognised
	 * geometry, appear in neither overlays() nor points(), nor does a Point whose coordinates did
	 * not parse.
	 */
	public ArrayList<KMLPlacemark> overlays()
	{
		ArrayList<KMLPlacemark> overlays = new ArrayList<KMLPlacemark>();
		for (KMLPlacemark pm : _placemarks) {
			if (pm.type == PlacemarkType.Polygon || pm.type == PlacemarkType.LineString) {
				overlays.add(pm);
			}
		}
		return overlays;
	}
	
	public ArrayList<KMLPlacemark> points()
	{
		ArrayList<KMLPlacemark> points = new ArrayList<KMLPlacemark>();
		for (KMLPlacemark pm : _placemarks) {
			// A Marker type is set only together with a KMLPoint geometry, so the cast holds;
			// markers whose point is null are left out.
			if (pm.type == PlacemarkType.Marker && ((KMLPoint) pm.geometry).point != null) {
				points.add(pm);
			}
		}
		return points;
	}
	
	public void forgetMapPlacemarks()
	{
		// Only the map references are dropped, so a later addToMap creates fresh shapes.
		for (KMLPlacemark pm : _placemarks) {
			pm.forgetMap();
		}
	}
	
	/**
	 * beginGeometryOfType sets Point to Marker, Polygon to Polygon and LineString to LineString; a
	 * placemark with no such child stays None.
	 */
	public enum PlacemarkType {
		None, Marker, Polygon, LineString
	};

	public class KMLStyle extends KMLElement {
		/**
		 * While a LineStyle is open, a color becomes the stroke; while a PolyStyle is open, it
		 * becomes the fill. Color, width, fill and outline flags let text through to accum.
		 */
		boolean inColor, inWidth, inFill, inOutline, inLineStyle, inPolyStyle;

		OQColor strokeColor;
		float strokeWidth = 1;

		boolean fill;
		OQColor fillColor;
		boolean stroke;

		public KMLStyle (String ident) {
			super(ident);
		}

		public boolean canAddString() { return inColor || inWidth || inFill || inOutline; }

		public void beginLineStyle() { inLineStyle = true; }
		public void endLineStyle() { inLineStyle = false; }

		public void beginPolyStyle() { inPolyStyle = true; }
		public void endPolyStyle() { inPolyStyle = false; }

		public void beginColor() { inColor = true; }
		public void endColor() {
			inColor = false;
			// A color outside both LineStyle and PolyStyle is discarded, but its text is still
			// cleared.
			if (inLineStyle) {
				if (accum != null) strokeColor = colorWithKMLString(accum.toString());
			} else if (inPolyStyle) {
				if (accum != null) fillColor = colorWithKMLString(accum.toString());
			}
			clearString();
		}

		public void beginWidth() { inWidth = true; }
		public void endWidth() { 
			inWidth = false; 
			// Float.parseFloat throws on text that isn't a number; the handler's catch prints it,
			// and strokeWidth keeps its default of 1.
			if (accum != null) strokeWidth = Float.parseFloat(accum.toString());
			clearString();
		}

		public void beginFill() { inFill = true; }
		public void endFill() { 
			inFill = false; 
			// KML writes the flag as 1 or 0; "true" in any case is taken too.
			if (accum != null) fill = accum.toString().equals("1") || Boolean.parseBoolean(accum.toString());
			clearString();
		}

		public void beginOutline() { inOutline = true; }
		public void endOutline() { 
			inOutline = false; 
			if (accum != null) stroke = accum.toString().equals("1") || Boolean.parseBoolean(accum.toString());
			clearString();
		}
	}

	public class KMLElement {
		String identifier;
		StringBuffer accum;

		public KMLElement (String ident) {
			identifier = ident;
		}

		public boolean canAddString() { return false; }

		/**
		 * SAX may split one text node over several characters() calls, so pieces are appended.
		 * Whitespace between tags is dropped whenever no flag allows text.
		 */
		public void addString(String str) {
			if (canAddString()) {
				if (accum == null) accum = new StringBuffer();
				accum.append(str);
			}
		}

		/**
		 * accum stays null until allowed text arrives, which is why every end method checks it
		 * before converting.
		 */
		public void clearString() { accum = null; }
	}
	
	public class KMLGeometry extends KMLElement {
		boolean inCoords;
		public KMLGeometry (String ident) { super(ident); }
		/**
		 * A geometry collects only the text of its coordinates element.
		 */
		public boolean canAddString() { return inCoords; }
		public void beginCoordinates() { inCoords = true; }
		public void endCoordinates() { inCoords = false; }
	}
	
	public class KMLPoint extends KMLGeometry {
		LatLng point;
		public KMLPoint (String ident) { super(ident); }
		public void endCoordinates() {
			inCoords = false;
			if (accum != null) {
				ArrayList<LatLng> points = strToCoords(accum.toString());
				// A Point needs exactly one tuple; with zero or several, point stays null and
				// points() leaves the placemark out.
				if (points.size() == 1) {
					point = points.get(0);
				}
			}
			clearString();
		}
	}
	
	public class KMLPolygon extends KMLGeometry {
		boolean inOuterBoundary, inInnerBoundary, inLinearRing;
		String outerRing;
		ArrayList<String> innerRings;
		public KMLPolygon (String ident) { super(ident); }
		/**
		 * KMLPolygon does not override endCoordinates, so ring text stays in accum until the
		 * boundary element ends. There it is stored as a raw string, with no conversion to
		 * LatLngs.
		 */
		public boolean canAddString() { return inLinearRing && inCoords; }
		public void beginOuterBoundary() { inOuterBoundary = true; }
		public void endOuterBoundary() {
			inOuterBoundary = false;
			if (accum != null) outerRing = accum.toString();
			clearString();
		}
		public void beginInnerBoundary() { inInnerBoundary = true; }
		public void endInnerBoundary() {
			inInnerBoundary = false;
			// innerRings is created on first use; each innerBoundaryIs with text adds one ring,
			// and a polygon without holes keeps it null.
			if (accum != null) {
				String ring = accum.toString();
				if (innerRings == null) {
					innerRings = new ArrayList<String>();
				}
				innerRings.add(ring);
			}
			clearString();
		}
		public void beginLinearRing() { inLinearRing = true; }
		public void endLinearRing() { inLinearRing = false; }
	}

	public class KMLLineString extends KMLGeometry {
		ArrayList<LatLng> points;
		int length;
		public KMLLineString (String ident) { super(ident); }
		public void endCoordinates() {
			inCoords = false;
			// A later coordinates element replaces earlier points. If it has no text, points ends
			// null, and addToMap and locations then skip the line.
			if (points != null) { 
				points = null; 
			}
			if (accum != null) {
				points = strToCoords(accum.toString());
			}
			clearString();
		}
	}
	
	public class KMLPlacemark extends KMLElement {
		boolean inName, inDescription, inStyleUrl, inStyle, inGeometry;
		String styleUrl;
		String title;
		String subtitle;
		String name;
		String placemarkDescription;
		KMLStyle style;
		KMLGeometry geometry;
		Object image;
		Object shape;
		PlacemarkType type = PlacemarkType.None;
		
		public OQPoint centerOffset;

		public KMLPlacemark (String ident) { super(ident); }

		/**
		 * The placemark's own text fields are name, description and styleUrl.
		 */
		public boolean canAddString() { return inName || inStyleUrl || inDescription; }

		// route to embedded KMLStyle or geometry if needed
		public void addString(String str) { 
			// An inline style is checked first; beginStyleWithIdentifier always sets style along
			// with inStyle, and geometry is set whenever inGeometry is.
			if (inStyle) {
				style.addString(str);
			} else if (inGeometry) {
				geometry.addString(str);
			} else {
				super.addString(str);
			}
		}

		public void beginName() { inName = true; }
		public void endName() {
			inName = false;
			// title is set even when the name is empty, so it repeats whatever name held before,
			// null at first.
			if (accum != null) name = accum.toString();
			title = name; clearString(); 
		}

		public void beginDescription() { inDescription = true; }
		public void endDescription() {
			inDescription = false;
			if (accum != null) placemarkDescription = accum.toString();
			subtitle = placemarkDescription; clearString();
		}

		public void beginStyleUrl() { inStyleUrl = true; }
		public void endStyleUrl() {
			inStyleUrl = false;
			if (accum != null) styleUrl = accum.toString();
			clearString();
		}

		/**
		 * An inline style replaces any earlier one, and assignStyles then leaves this placemark
		 * alone.
		 */
		public void beginStyleWithIdentifier(String ident) {
			inStyle = true;
			style = new KMLStyle(ident);
		}

		public void endStyle() { inStyle = false; }

		/**
		 * The handler calls this only for Point, Polygon and LineString, so geometry and type
		 * always change together.
		 */
		public void beginGeometryOfType(String elementName, String ident) {
			inGeometry = true;
			if (elementName.equalsIgnoreCase("Point")) {
				geometry = new KMLPoint(ident);
				type = PlacemarkType.Marker;
			} else if (elementName.equalsIgnoreCase("Polygon")) {
				geometry = new KMLPolygon(ident);
				type = PlacemarkType.Polygon;
			} else if (elementName.equalsIgnoreCase("LineString")) {
				geometry = new KMLLineString(ident);
				type = PlacemarkType.LineString;
			}
		}

		public void endGeometry() { inGeometry = false; }

		public KMLGeometry getGeometry() {
			return geometry;
		}

		public KMLPolygon getPolygon() {
			return (geometry instanceof KMLPolygon) ? (KMLPolygon)geometry : null;
		}
		
		public Object getShape() {
			return shape;
		}
	
		public ArrayList<LatLng> locations() {
			ArrayList<LatLng> locations = new ArrayList<LatLng>();
			// A Marker adds its point even when that point is null; a Polygon only logs and
			// returns an empty list.
			switch (type) {
			case Marker:
				if (geometry != null) {
					KMLPoint pt = (KMLPoint)geometry;
					locations.add(pt.point);
				}
				break;
			case Polygon:
				OQLog.logNotYetImplemented("Polygons");
				break;
			case LineString:
				if ((geometry != null) && (((KMLLineString)geometry).points != null)) {
					KMLLineString ls = (KMLLineString)geometry;
					int numPoints = ((KMLLineString)geometry).points.size();
					for (int i = 0; i < numPoints; i++) {
						locations.add(ls.points.get(i));
					}
				}
				break;
			default:
				break;
			}
			return locations;
		}

		public void addToMap(GoogleMap map)
		{
			switch (type) {
				case Marker: {
					// The null shape check keeps a second call from adding a duplicate marker;
					// removeFromMap or forgetMap must clear it first.
					if ((shape == null) && (geometry != null)) {
						KMLPoint pt = (KMLPoint)geometry;
						BitmapDescriptor bd = null;
						if (image instanceof String) {
							// A String image names a drawable resource; a result of 0 means no
							// match, and the code falls back to the default red marker.
							int id = OQUtil.resourceIdFromName((String)image, "drawable");
							if (id != 0) {
								bd = BitmapDescriptorFactory.fromResource(id);
							}
						}
						if (bd == null) {
							bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
						}
						shape = map.addMarker(new MarkerOptions().position(pt.point).title(this.title).snippet(this.subtitle).icon(bd));
					}
				} break;
				case Polygon: {
					OQLog.logNotYetImplemented("Polygons");
				} break;
				case LineString: {
					if ((shape == null) && (geometry != null) && (((KMLLineString)geometry).points != null)) {
						KMLLineString ls = (KMLLineString)geometry;
						PolylineOptions options = new PolylineOptions();
						int numPoints = ((KMLLineString) geometry).points.size();
						for (int i=0; i < numPoints; i++) {
							options.add(ls.points.get(i));
						}
						if (style != null) {
							if (style.strokeColor != null) {
								options.color(style.strokeColor.colorValue);
							}
							// Width is applied whenever a style exists; a style without a width
							// gives KML's default width of 1.
							options.width(style.strokeWidth);
						}
						shape = map.addPolyline(options);
					}
				} break;
				default:
					// None placemarks never hold a shape; Polygon only logs, so its shape stays
					// null.
					shape = null;
					break;
			}
		}
		
		public void removeFromMap()
		{
			// shape is cast by the type addToMap used to create it: a Marker for points and a
			// Polyline for lines.
			switch (type) {
			case Marker: {
				if (shape != null) {
					((Marker)shape).remove();
					shape = null;
				}
			} break;
			case Polygon:
			case LineString: {
				if (shape != null) {
					((Polyline)shape).remove();
					shape = null;
				}
			} break;
			default:
				shape = null;
				break;
			}
		}
		
		public void hideOnMap()
		{
			// Only polylines can be hidden or shown; markers and other types are ignored.
			switch (type) {
				case LineString:
					if (shape != null) {
						((Polyline)shape).setVisible(false);
					}
					break;
				default:
					break;
			}
		}
		
		public void showOnMap()
		{
			switch (type) {
				case LineString:
					if (shape != null) {
						((Polyline)shape).setVisible(true);
					}
					break;
				default:
					break;
			}
		}
		
		/**
		 * Unlike removeFromMap, any existing shape stays visible on the map but is no longer
		 * reachable from here.
		 */
		public void forgetMap() {
			// Like removeFromMap, but don't actually remove anything from the map
			this.shape = null;
		}

		public void setCustomImageWithCenterOffset(Object img, OQPoint offset) {
			this.image = img;
		}
	}

	private class KMLHandler extends DefaultHandler {
		private OQKMLParser parser;

		KMLHandler(OQKMLParser prsr) {
			parser = prsr;
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
			try {
				String ident = attrs.getValue("id");
				// Style children go to the open placemark's inline style if it has one, and
				// otherwise to the top-level style. Outside both, they are skipped.
				KMLStyle style = (_placemark != null && _placemark.style != null) ? _placemark.style : _style;

				if (localName.equalsIgnoreCase("Style")) {
					if (_placemark != null) {
						_placemark.beginStyleWithIdentifier(ident);
					} else {
						// A top-level Style without an id is never created, so its children are
						// skipped and it is not stored.
						if (ident != null) {
							_style = new KMLStyle(ident);
						}
					}
				} else if (localName.equalsIgnoreCase("PolyStyle") && (style != null)) {
					style.beginPolyStyle();
				} else if (localName.equalsIgnoreCase("LineStyle") && (style != null)) {
					style.beginLineStyle();
				} else if (localName.equalsIgnoreCase("color") && (style != null)) {
					style.beginColor();
				} else if (localName.equalsIgnoreCase("width") && (style != null)) {
					style.beginWidth();
				} else if (localName.equalsIgnoreCase("fill") && (style != null)) {
					style.beginFill();
				} else if (localName.equalsIgnoreCase("outline") && (style != null)) {
					style.beginOutline();
				} else if (localName.equalsIgnoreCase("Placemark")) {
					// A nested Placemark start replaces the open one, which is then never stored.
					_placemark = new KMLPlacemark(ident);
				} else if (localName.equalsIgnoreCase("Name") && (_placemark != null)) {
					_placemark.beginName();
				} else if (localName.equalsIgnoreCase("Description") && (_placemark != null)) {
					_placemark.beginDescription();
				} else if (localName.equalsIgnoreCase("styleUrl") && (_placemark != null)) {
					_placemark.beginStyleUrl();
				} else if ((localName.equalsIgnoreCase("Polygon") || localName.equalsIgnoreCase("Point") || localName.equalsIgnoreCase("LineString")) && (_placemark != null)) {
					_placemark.beginGeometryOfType(localName, ident);
				} else if (localName.equalsIgnoreCase("coordinates") && (_placemark != null)) {
					_placemark.getGeometry().beginCoordinates();
				} else if (localName.equalsIgnoreCase("outerBoundaryIs") && (_placemark != null)) {
					_placemark.getPolygon().beginOuterBoundary();
				} else if (localName.equalsIgnoreCase("innerBoundaryIs") && (_placemark != null)) {
					_placemark.getPolygon().beginInnerBoundary();
				} else if (localName.equalsIgnoreCase("LinearRing") && (_placemark != null)) {
					_placemark.getPolygon().beginLinearRing();
				}
			} catch (Exception e) {
				// An exception from one element, such as text that fails to parse or a tag inside
				// the wrong geometry, is printed, and parsing goes on with the next event.
				e.printStackTrace();
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			try {
				KMLStyle style = (_placemark != null && _placemark.style != null) ? _placemark.style : _style;
				if (localName.equalsIgnoreCase("Style")) {
					if (_placemark != null) {
						_placemark.endStyle();
					} else {
						if (_style != null) {
							// A later Style with the same id replaces the earlier one in the
							// table.
							_styles.put(_style.identifier, _style);
							_style = null;
						}
					}
				} else if (localName.equalsIgnoreCase("PolyStyle") && (style != null)) {
					style.endPolyStyle();
				} else if (localName.equalsIgnoreCase("LineStyle") && (style != null)) {
					style.endLineStyle();
				} else if (localName.equalsIgnoreCase("color") && (style != null)) {
					style.endColor();
				} else if (localName.equalsIgnoreCase("width") && (style != null)) {
					style.endWidth();
				} else if (localName.equalsIgnoreCase("fill") && (style != null)) {
					style.endFill();
				} else if (localName.equalsIgnoreCase("outline") && (style != null)) {
					style.endOutline();
				} else if (localName.equalsIgnoreCase("Placemark")) {
					if (_placemark != null) {
						// Placemarks are stored only when they close, which gives document order
						// for overlays() and points().
						_placemarks.add(_placemark);
						_placemark = null;
					}
				} else if (localName.equalsIgnoreCase("Name") && (_placemark != null)) {
					_placemark.endName();
				} else if (localName.equalsIgnoreCase("Description") && (_placemark != null)) {
					_placemark.endDescription();
				} else if (localName.equalsIgnoreCase("styleUrl") && (_placemark != null)) {
					_placemark.endStyleUrl();
				} else if ((localName.equalsIgnoreCase("Polygon") || localName.equalsIgnoreCase("Point") || localName.equalsIgnoreCase("LineString")) && (_placemark != null)) {
					_placemark.endGeometry();
				} else if (localName.equalsIgnoreCase("coordinates") && (_placemark != null)) {
					_placemark.getGeometry().endCoordinates();
				} else if (localName.equalsIgnoreCase("outerBoundaryIs") && (_placemark != null)) {
					_placemark.getPolygon().endOuterBoundary();
				} else if (localName.equalsIgnoreCase("innerBoundaryIs") && (_placemark != null)) {
					_placemark.getPolygon().endInnerBoundary();
				} else if (localName.equalsIgnoreCase("LinearRing") && (_placemark != null)) {
					_placemark.getPolygon().endLinearRing();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// The open placemark takes text first, so text inside a placemark never reaches the
			// top-level style.
			KMLElement element = _placemark != null ? _placemark : _style;
			if (element != null) {
				String str = new String(ch, start, length);
				element.addString(str);
			}
		}
	}
}
