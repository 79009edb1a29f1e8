package unnamed;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Base of the response parsers: holds the body text received from the gateway and hands it to
 * the XML parser.
 */
public class ResponseBody {

	public final String body;

	public ResponseBody(String body) {
		this.body = body;
	}

	public InputSource getInput() {
		return new InputSource(new StringReader(body == null ? "" : body));
	}
}
