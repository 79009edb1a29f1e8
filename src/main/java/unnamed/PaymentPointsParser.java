/*
 * Builds a PaymentPointsResponse from an XML body by walking its DOM by hand. parse2 reads the
 * root's direct children: a PartnerToken element gives the token. Each Product element gives a
 * product name from its first element child and payment points from its third element child. Every
 * payment point element is read field by field into a PaymentPoint, and its nested Price is read
 * the same way. The returned list holds the one response if the walk finished, or is empty if one
 * of the caught exceptions was thrown.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPoint;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPointsResponse;
import pl.dalmevia.mobile.avantispayments.parser.entities.Price;
import pl.dalmevia.mobile.avantispayments.parser.entities.Product;

public class PaymentPointsParser extends ResponseBody {
	public static final String TAG = "l";
	
	public PaymentPointsParser(String body) {
		super(body);
	}

	/**
	 * Returns the element at position index among the element children of nodes, skipping text and
	 * other non-element nodes, or null if there are fewer element children. index-- compares
	 * before it decrements, so each element passed over lowers the target by one. For children
	 * text, A, text, B, text, C with index 2, A makes index 1, B makes it 0, and C matches.
	 */
	private static Node elementChild(NodeList nodes, int index) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && index-- == 0) {
				return nodes.item(i);
			}
		}
		return null;
	}

	public List<PaymentPointsResponse> parse2(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the response comes from the network, so DOCTYPE declarations and entities are not resolved
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// A factory that rejects the feature throws here, and the parser then falls back to
			// leaving entity references unexpanded.
			factory.setExpandEntityReferences(false);
		}
		DocumentBuilder builder = null;
		
		// Created outside the try, so it is returned empty when parsing or a number conversion
		// fails.
		List<PaymentPointsResponse> paymentPointsResponses = new ArrayList<PaymentPointsResponse>();
		try {
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(getInput());
			Element rootElement = document.getDocumentElement();
			
			// Created once for the whole document, so the points of every Product element
			// accumulate in this one list, and each Product sets the same list on the response
			// again.
			ArrayList<PaymentPoint> paymentPoints = new ArrayList<PaymentPoint>();
			
			NodeList nodeListRoot = rootElement.getChildNodes();
			// A single response collects every root child; a later Product replaces the product
			// set by an earlier one.
			PaymentPointsResponse paymentPointsResponse = new PaymentPointsResponse();
			for (int i = 0; i < nodeListRoot.getLength(); i++) {
				Node rootNode = nodeListRoot.item(i);
				// Names are matched case-insensitively. Whitespace text nodes are named "#text"
				// and match none of the branches, so they are skipped without a type check.
				if (rootNode.getNodeName().equalsIgnoreCase("PartnerToken")) {
					paymentPointsResponse.setPartnerToken(rootNode.getFirstChild().getNodeValue());
				} else if (rootNode.getNodeName().equalsIgnoreCase("Product")) { 
					 NodeList nodeListProduct = nodeListRoot.item(i).getChildNodes();
					 
					 // Element children are taken by position; whitespace text nodes are skipped.
					 // Name is read only if it is the very first element child.
					 Node productNode = elementChild(nodeListProduct, 0); 
					 Product product = new Product();
					 if (productNode.getNodeName().equalsIgnoreCase("Name")) {
						 product.setProductName(productNode.getFirstChild().getNodeValue());
					 }
					 
					 // the third element child of a product holds its payment points
					 Node paymentPointsNode = elementChild(nodeListProduct, 2);	
					 NodeList nodeListPaymentPoint = paymentPointsNode.getChildNodes();
					 for (int j = 0; j < nodeListPaymentPoint.getLength(); j++) {
						 if (nodeListPaymentPoint.item(j).getNodeType() != Node.ELEMENT_NODE) {
							 continue;
						 }

						 PaymentPoint paymentPoint = new PaymentPoint();
						 NodeList nodeListPaymentPointItem = nodeListPaymentPoint.item(j).getChildNodes();
						 
						 
						 // Children whose names match no field are ignored, and a repeated field
						 // overwrites the earlier value.
						 for (int k = 0; k < nodeListPaymentPointItem.getLength(); k++) {
							 Node paymentPointItem = nodeListPaymentPointItem.item(k);
							 if (paymentPointItem.getNodeName().equalsIgnoreCase("PaymentPointId")) {
								 // A non-numeric id throws NumberFormatException, caught below.
								 paymentPoint.setPaymentPointId(Integer.parseInt(paymentPointItem.getFirstChild().getNodeValue()));
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("Description")) {
								 paymentPoint.setDescription(paymentPointItem.getFirstChild().getNodeValue());
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("Provider")) {
								 paymentPoint.setProvider(paymentPointItem.getFirstChild().getNodeValue());
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("PaymentType")) {
								 paymentPoint.setPaymentType(paymentPointItem.getFirstChild().getNodeValue());
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("Price")) {
								 NodeList nodeListPrice = paymentPointItem.getChildNodes();
								 Price price = new Price();
								 
								 // Each price field keeps the raw text of its element; none is
								 // converted to a number.
								 for (int l = 0; l < nodeListPrice.getLength(); l++){
									 Node priceNode = nodeListPrice.item(l);
									 if (priceNode.getNodeName().equalsIgnoreCase("Net")) {
										 price.setPriceNet(priceNode.getFirstChild().getNodeValue());
									 } else if (priceNode.getNodeName().equalsIgnoreCase("Gross")) {
										 price.setPriceGross(priceNode.getFirstChild().getNodeValue());
									 } else if (priceNode.getNodeName().equalsIgnoreCase("Tax")) {
										 price.setPriceTax(priceNode.getFirstChild().getNodeValue());
									 } else if (priceNode.getNodeName().equalsIgnoreCase("TaxRate")) {
										 price.setPriceTaxRate(priceNode.getFirstChild().getNodeValue());
									 } else if (priceNode.getNodeName().equalsIgnoreCase("Currency")) {
										 price.setPriceCurrency(priceNode.getFirstChild().getNodeValue());
									 }
								 }

								 paymentPoint.setPrice(price);
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("LargeAccount")) {
								 paymentPoint.setLargeAccount(paymentPointItem.getFirstChild().getNodeValue());
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("Prefix")) {
								 paymentPoint.setPrefix(paymentPointItem.getFirstChild().getNodeValue());
							 } else if (paymentPointItem.getNodeName().equalsIgnoreCase("CustomPrice")) {
								 // Boolean.parseBoolean gives true only for "true" in any letter
								 // case; any other text becomes false.
								 paymentPoint.setCustomPrice(Boolean.parseBoolean(paymentPointItem.getFirstChild().getNodeValue()));
							 }
						 }
						 paymentPoints.add(paymentPoint);
					 }
					 paymentPointsResponse.setProduct(product);
					 paymentPointsResponse.setPaymnetPoints(paymentPoints);
				}
			}
			// Reached only after the whole walk succeeds, so the list holds at most this one
			// response.
			paymentPointsResponses.add(paymentPointsResponse);
			DalmeviaLog.d(TAG, String.valueOf(paymentPointsResponse));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return paymentPointsResponses; 
	}

}
