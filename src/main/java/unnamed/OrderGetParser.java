/*
 * Reads a single order answer from the gateway's XML body into one OrderGetResponse. The root's
 * direct children are matched by name, and the children of the nested parameters element are
 * matched the same way. Any parse error or number error is caught and printed, so on failure the
 * caller sees only an empty list.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.OrderGetResponse;

/**
 * Parses the gateway's order answer (OrderNewResponse, and the same elements in the answer to
 * AuthorizeOrder) into one OrderGetResponse. Element names are matched ignoring case. On a parse
 * error the list comes back empty.
 */
public class OrderGetParser extends ResponseBody {
	public static final String TAG = "OrderGetParser";

	public OrderGetParser(String body) {
		super(body);
	}

	public List<OrderGetResponse> parse2() {
		List<OrderGetResponse> orders = new ArrayList<OrderGetResponse>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// A body that contains a DOCTYPE is rejected; where the parser lacks that feature, the
			// fallback only turns off the expansion of entity references.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}
		try {
			// A null body reaches the parser as an empty string, which fails with SAXException and
			// so gives an empty list.
			Element root = factory.newDocumentBuilder().parse(getInput()).getDocumentElement();
			OrderGetResponse order = new OrderGetResponse();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String name = node.getNodeName();
				// The whitespace text nodes between elements are named "#text" and match no
				// branch; getTextContent takes all of an element's nested text.
				String value = node.getTextContent().trim();
				if (name.equalsIgnoreCase(OrderGetResponse.ORDER_R_ID)) {
					order.setOrderId(value);
				} else if (name.equalsIgnoreCase(OrderGetResponse.ORDER_R_URL)) {
					order.setRedirectUrl(value);
				} else if (name.equalsIgnoreCase(OrderGetResponse.ORDER_R_STATUS)) {
					order.setOrderStatus(value);
				} else if (name.equalsIgnoreCase(OrderGetResponse.ORDER_R_PPID)) {
					// A non-numeric value throws NumberFormatException here, and because the order
					// is only added after the loop, the whole answer is dropped.
					order.setPaymentPointId(Integer.parseInt(value));
				} else if (name.equalsIgnoreCase(OrderGetResponse.ORDER_ERROR)) {
					order.setError(value);
				} else if (name.equalsIgnoreCase(OrderGetResponse.ORDER_ERROR_DESC)) {
					order.setErrorDesc(value);
				} else if (name.equalsIgnoreCase("AuthorizationChannel")) {
					order.authorizationChannel = value;
				} else if (name.equalsIgnoreCase(OrderGetResponse.P24_PARAMETERS)) {
					NodeList params = node.getChildNodes();
					for (int j = 0; j < params.getLength(); j++) {
						Node param = params.item(j);
						String paramValue = param.getTextContent().trim();
						if (param.getNodeName().equalsIgnoreCase(OrderGetResponse.P24_MERCHANTID)) {
							order.setP24Merchantid(paramValue);
						} else if (param.getNodeName().equalsIgnoreCase(OrderGetResponse.P24_CRC)) {
							order.setP24Crc(paramValue);
						} else if (param.getNodeName().equalsIgnoreCase(OrderGetResponse.P24_EMAIL)) {
							order.setP24Email(paramValue);
						} else if (param.getNodeName().equalsIgnoreCase(OrderGetResponse.P24_NOTIFYURL)) {
							order.setP24NotifyUrl(paramValue);
						}
					}
				}
			}
			// The list holds at most one order; an element that appears twice keeps its last
			// value, and elements that are absent are not set here.
			orders.add(order);
			DalmeviaLog.d(TAG, String.valueOf(order));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return orders;
	}
}
