package uk.co.zenmezo.ac.gpx;

/**
 * Enumeration of all the different types of trip file export formats.
 */
public enum ExportFormat {

	/** GPS eXchange Format XML. */
	GPX,

	/** Comma Separated Value Text. */
	CSV,

	/** Keyhole Markup Language XML. */
	KML, 
	
	/** Upload to the Internet. */
	Internet;

	/**
	 * Get a list of all the file format names in English.
	 * @return The full list of English names as strings.
	 */
	public static String[] names() {
		// Constant names such as "Internet" are returned in declaration order, so indexes match
		// values().
		String[] formats = new String[values().length];

		for (int ii = 0; ii < values().length; ii++) {
			formats[ii] = values()[ii].toString();
		}

		return formats;
	}

	/**
	 * Get a short label that identifies the file extension.
	 * @return A short label for file path generation, or null if there is no file.
	 */
	public String label() {
		switch (this) {
		case GPX:
			return "GPX";

		case CSV:
			return "CSV";

		case KML:
			return "KML";

		// Internet, and any constant added without a case, has no file and gets null; callers must
		// check.
		default:
			return null;
		}
	}
	
	/**
	 * Create a trip file exporter for this file format.
	 * @return The exporter class, or null if there is no file exporter.
	 */
	public TripWriter createExporter() {
		switch (this) {
		case GPX:
			return new GpxExporter();

		case CSV:
			return new CsvExporter();

		case KML:
			return new KmlExporter();

		// Internet has no file exporter, so callers must handle null before exporting.
		default:
			return null;
		}
	}
}
