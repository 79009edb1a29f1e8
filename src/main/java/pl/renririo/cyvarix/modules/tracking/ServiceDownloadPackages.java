package pl.renririo.cyvarix.modules.tracking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2clone.SoapFault;
import org.ksoap2clone.serialization.SoapObject;
import org.ksoap2clone.serialization.SoapSerializationEnvelope;
import org.ksoap2clone.transport.HttpResponseException;
import org.ksoap2clone.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;

public class ServiceDownloadPackages extends IntentService {

	private static final String TAG = ServiceDownloadPackages.class.getSimpleName();
	private final static String URL = "http://tt.poczta-polska.pl/Sledzenie/services/Sledzenie?wsdl";
	private final static String NAMESPACE = "http://sledzenie.pocztapolska.pl";
	private final static String SOAP_ACTION = NAMESPACE + "/" + "sprawdzPrzesylkiPl";
	private final static String METHOD_NAME = "sprawdzPrzesylkiPl";
	private final static int PACKAGES_IN_ONE_REQUEST = 10;
	public static final ArrayList<String> forbiddenEventCodes = new ArrayList<String>();
	public static final ArrayList<String> allowedEventCodes = new ArrayList<String>();
	public static final ArrayList<String> terminalEventCodes = new ArrayList<String>();

	static {
		/*
		 * P elektroniczne
		 */
		forbiddenEventCodes.add("P_WVOICE"); // zapowiedzenie wezwania, powiadomienie przez IVR o próbnym awizowaniu
		forbiddenEventCodes.add("P_WEMAIL");// wysłanie zapowiedzi wezwania e-mailem
		forbiddenEventCodes.add("P_WFAX"); // wysyłanie zapowiedzi wezwania faxem
		forbiddenEventCodes.add("P_WSMS"); // informacja wg żądania “SMS przy zdarzeniu”
		forbiddenEventCodes.add("P_NDZ"); // przesyłka nadana za granicą
		forbiddenEventCodes.add("P_UKEPO"); // umieszczenie klienta w kontrolowanej grupie EPO
		
		/*
		 * zdarzenia kończące śledzenie dla Prt Papierową
		 */
		terminalEventCodes.add("P_D"); // doręczenie
		terminalEventCodes.add("P_S"); // zwrot
		terminalEventCodes.add("P_OWU"); // odbiór w UP
		terminalEventCodes.add("P_OWUWPP"); // odbiór w UP w innym urzędzie
		terminalEventCodes.add("P_OWUK");// odbiór kuriera
		terminalEventCodes.add("P_WUPD"); // Wydanie upoważnionemu
		terminalEventCodes.add("P_OWP"); // Odbiór w PP
		
		/*
		 *  Obecnie w systemie zdefiniowane są następujące zdarzenia dotyczące poszczególnych przesyłek :
		 */
		allowedEventCodes.add("P_A"); // awizowanie
		allowedEventCodes.add("P_AK");// awizowanie w kraju (odebrane za granicą)
		allowedEventCodes.add("P_D"); // doręczenie
		allowedEventCodes.add("P_NAD");// przesyłka nadana za granicą do dalszego nadania w kraju
		allowedEventCodes.add("P_ND"); // przesyłka nadana za granicą
		allowedEventCodes.add("P_NDPD"); // dosyłka do podanego odbiorcy
		allowedEventCodes.add("P_NDPJ"); // dosyłka wg znakowania pocztowego PJ
		allowedEventCodes.add("P_NDK"); // dosyłka od nadawcy zagranicznego przekazana do wysyłki kurierem
		allowedEventCodes.add("P_NDZAP"); // dosyłka z adresem poprawionym na podstawie uzyskanych
		// informacji
		allowedEventCodes.add("P_OWU"); // odbiór w UP
		allowedEventCodes.add("P_OWUWPP"); // odbiór w UP w innym urzędzie
		allowedEventCodes.add("P_OWUWPW"); // odbiór w UP po awizowaniu przesyłek dla których
		// nastąpiło passimo
		allowedEventCodes.add("P_OWUK");// odbiór kuriera
		allowedEventCodes.add("P_PA"); // ponowne awizowanie
		allowedEventCodes.add("P_WVOICE");
		allowedEventCodes.add("P_S"); // zwrot
		/*
		 * Kroki przesylek „P_PCWY“, „G“, „E“ oraz „P_WEOC" opisaæ mo¿na uznaæ za “kroki poœrednie”.
		 */
		allowedEventCodes.add("P_PCWY"); // przekazanie do wysyłki kurierem
		allowedEventCodes.add("G"); // Przesyłki złożone za granicą (opakunki ECC)
		allowedEventCodes.add("E");// Przesyłki złożona za granicą (opakowania AIR)
		allowedEventCodes.add("P_WEOC");// wysłanie wezwania e-mailem do odebrania korespondencji przy okienku cŁa
		allowedEventCodes.add("P_WEPL"); // wysłanie wezwania e-mailem do zapłaty cŁa
		allowedEventCodes.add("P_PZL");// przesyłka z otrzymaną zapłatą cŁa
		allowedEventCodes.add("P_REJ"); // przesyłka w drodze zwrotnej
		allowedEventCodes.add("P_RUD");// przesyłka zareklamowana przez Urząd celny - podjęto działania
		// zmierzające do ustalenia przedmiotu jej doręczenia
		allowedEventCodes.add("P_SDUNPK");// przesyłka oczekuje na zgłoszenie celne do odbioru w urzędzie celnym
		allowedEventCodes.add("P_KWD"); // karta paszportowa wydana przez system ESKK
		allowedEventCodes.add("P_KOD"); // karta paszportowa dostarczona przez system ESKK
		allowedEventCodes.add("P_WD");// Wezwanie doręczyciela
		allowedEventCodes.add("P_WUPD"); // Wydanie upoważnionemu
		allowedEventCodes.add("P_WEMAIL");// Wyslanie zapowiedzenie wezwania, powiadomienie mailem o dalszej procedurze
		allowedEventCodes.add("P_WFAX"); // wysyłanie zapowiedzi wezwania przez fax
		allowedEventCodes.add("P_WYOC");// żądanie okazania dokumentu tożsamości przy okienku DM
		allowedEventCodes.add("P_WZL");// zapowiedzenie wezwania do zapłaty podatku i akcyzy przez system EPO
		allowedEventCodes.add("P_WYPL"); // zapowiedzenie wezwania do zapłaty cŁa
		allowedEventCodes.add("P_WSMS");// informacja wg żądania “SMS przy zdarzeniu”
		allowedEventCodes.add("P_ZPUCPP");// Zgłoszenie celne przyjęte w placówce pocztowej
		allowedEventCodes.add("P_ZPUCWKP");// Zgłoszenie celne przesłano drogą elektroniczną z placówki pocztowej
		allowedEventCodes.add("P_ZWC");// przesyłka oczekuje w Centrali
		allowedEventCodes.add("P_WPUCPP"); // przesyłka oczekuje na stemplowanie zgłoszenia celnego przez
		// Urząd celny (drugi etap zgłoszenia celnego)
		allowedEventCodes.add("P_WPUCWKP"); // przesyłka oczekuje na stemplowaniez zgłoszenia celnego
		// przesłanego elektronicznie z placówki pocztowej przez Urząd celny
		allowedEventCodes.add("P_CZDKN"); // przesyłka won (wysłana na otwarcie / niewłaściwy kraj nadania)
		allowedEventCodes.add("P_ZDUN");// Zidentyfikowano uszkodzoną lub nieoznaczoną przesyłkę
		allowedEventCodes.add("P_BRAKN"); // w przesyłce brakuje danych towarzyszących z Centrali
		// Urzędu Celnego
		allowedEventCodes.add("P_REJ_KN"); // zwrot na podstawie decyzji komisji
		allowedEventCodes.add("P_DDP"); // doręczenie do punktu
		allowedEventCodes.add("P_OWP"); // Odbiór w PP
		allowedEventCodes.add("P_ADR"); // wprowadzono do bazy daych adres PP
	}

	public ServiceDownloadPackages() {
		super("DownloadPackageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		updateTrackedPackagesData();
		CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_event_category_tracking_api), getString(R.string.ga_event_action_tracking_api_call), "");
	}

	private void updateTrackedPackagesData() {
		Cursor packagesCursor = getContentResolver().query(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), new String[] { "_id" }, null, null,
				"date_start DESC, _id ASC");
		ArrayList<String> packageIds = new ArrayList<String>();
		if (packagesCursor != null) {
			while (packagesCursor.moveToNext()) {
				packageIds.add(packagesCursor.getString(0));
			}
			packagesCursor.close();
		}
		ArrayList<SoapObject> downloadedPackages = downloadPackages(this, packageIds);
		// There can be more than one package in result
		for (SoapObject singleResponse : downloadedPackages) {
			updatePackagesInDb(this, singleResponse);
		}
		getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
	}

	public static ArrayList<SoapObject> downloadPackages(Context context, List<String> packageIds) {
		ArrayList<SoapObject> result = new ArrayList<SoapObject>();
		// API for downloading data of up to 10 packages
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		int requestsCount = 0;
		for (int i = 0; i < packageIds.size(); i++) {
			// The id list is split into batches of 10, one request per batch.
			//For example we have:
			// 27 tracking numbers --> will be split to 3 arrays: 10, 10, 7 each for single request
			request.addProperty("numer", packageIds.get(i));
			if ((i + 1) / 10f >= requestsCount + 1 || i == packageIds.size() - 1) {
				result.add(downloadPackagesBatch(context, request));
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				requestsCount++;
			}
		}

		return result;
	}

	private static SoapObject downloadPackagesBatch(Context context, Object request) {
		SoapObject result = null;
		try {
			// SOAP 1.1
			SoapSerializationEnvelope env = new SoapSerializationEnvelope(110);
			env.skipNullProperties = true;
			env.dotNet = true;
			env.headerOut = new Element[1];
			env.headerOut[0] = buildAuthHeader();
			env.implicitTypes = false;
			env.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, env);
			SoapObject res = (SoapObject) env.getResponse();
			result = (SoapObject) res.getProperty("przesylki");
		} catch (XmlPullParserException exe) {
			exe.printStackTrace();
		} catch (SoapFault sf) {
			sf.printStackTrace();
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void updatePackagesInDb(Context context, SoapObject przesylki) {
		if (przesylki == null)
			return;
		int n = przesylki.getPropertyCount();
		for (int i = 0; i < n; i++) {
			SoapObject przesylka = (SoapObject) przesylki.getProperty(i);
			SoapObject daneSzczegolowe = null;
			if (przesylka.hasProperty("danePrzesylki"))
				daneSzczegolowe = (SoapObject) przesylka.getProperty("danePrzesylki");
			// integracja danych otrzymanych
			ContentValues values = new ContentValues();
			values.put("status", przesylka.getPropertyAsString("status"));
			final String id = przesylka.getPropertyAsString("numer");
			if (daneSzczegolowe != null) {
				final Object countryStart = daneSzczegolowe.getPrimitiveProperty("krajNadania");
				final Object countryEnd = daneSzczegolowe.getPrimitiveProperty("krajPrzezn");
				final Object dateStart = daneSzczegolowe.getPrimitiveProperty("dataNadania");
				final Object mass = daneSzczegolowe.getProperty("masa");
				final Object type = daneSzczegolowe.getProperty("rodzPrzes");
				if (countryStart != null)
					values.put("country_start", countryStart.toString());
				if (countryEnd != null)
					values.put("country_end", countryEnd.toString());
				if (dateStart != null)
					values.put("date_start", dateStart.toString());
				if (type != null)
					values.put("type", type.toString());
				if (mass != null)
					values.put("mass", mass.toString());
			}
			context.getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), values, "_id=?", new String[]{id});
			if (daneSzczegolowe != null) {
				final SoapObject zdarzenia = (SoapObject) daneSzczegolowe.getProperty("zdarzenia");
				Log.d("ID", id);
				for (int j = 0; j < zdarzenia.getPropertyCount(); j++) {
					SoapObject zdarzenie = (SoapObject) zdarzenia.getProperty(j);
					SoapObject jednostka = (SoapObject) zdarzenie.getProperty("jednostka");
					SoapObject szczegolowe = (SoapObject) jednostka.getProperty("daneSzczegolowe");
					Object street = szczegolowe.getPrimitiveProperty("ulica");
					Object houseNumber = szczegolowe.getPrimitiveProperty("nrDomu");
					Object appartmentNumber = szczegolowe.getPrimitiveProperty("nrLokalu");
					Object postalCode = szczegolowe.getPrimitiveProperty("pna");
					Object city = szczegolowe.getPrimitiveProperty("miejscowosc");
					/**
					 * Odfiltrowanie komunikatow, ktore nie komunikuja nic
					 * przydatnego
					 */
					if (allowedEventCodes.contains(zdarzenie.getPropertyAsString("kod")) && !forbiddenEventCodes.contains(zdarzenie.getPropertyAsString("kod"))) {
						ContentValues values2 = new ContentValues();
						values2.put("package_id", id);
						values2.put("datetime", zdarzenie.getPropertyAsString("czas"));
						values2.put("name", zdarzenie.getPropertyAsString("nazwa"));
						values2.put("code", zdarzenie.getPropertyAsString("kod"));
						Object officeLat = szczegolowe.getPrimitiveProperty("szerGeogr");
						Object officeLng = szczegolowe.getPrimitiveProperty("dlGeogr");
						if (officeLat != null)
							values2.put("office_lat", officeLat.toString());
						if (officeLng != null)
							values2.put("office_lng", officeLng.toString());
						if (jednostka.getPrimitiveProperty("nazwa") != null && jednostka.getPropertySafelyAsString("nazwa") != null) {
							if (jednostka.getPropertySafelyAsString("nazwa").length() > 3 && !jednostka.getPropertySafelyAsString("nazwa").substring(0, 3).equals("WER")) {
								values2.put("office_details", jednostka.getPropertyAsString("nazwa") + " " + (street != null ? street + " " : "")
										+ (houseNumber != null ? houseNumber + " " : "") + (appartmentNumber != null ? "/" + appartmentNumber : "") + " "
										+ (postalCode != null ? postalCode + " " : "") + (city != null ? city + " " : ""));
							} else {
								values2.put("office_details", jednostka.getPropertySafelyAsString("nazwa"));
							}
						}
						context.getContentResolver().insert(Uri.parse(CyvarixProvider.CONTENT_URI + "/202"), values2);

						String logs = zdarzenie.getPropertyAsString("kod");
						if (logs != null)
							Log.d("CODE", logs);
						if(terminalEventCodes.contains(zdarzenie.getPropertyAsString("kod"))) {
							ContentValues pkg_values = new ContentValues();
							pkg_values.put("delivered", 1);
							context.getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"), pkg_values, "_id=?", new String[]{id});
							break;
						}
					}
				}
			}
		}
	}

	private static Element buildAuthHeader() {
		Element h = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
		h.setPrefix("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		h.setPrefix("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		h.setAttribute(null, "v:mustUnderstand", "1");
		Element unt = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "UsernameToken");
		unt.setAttribute("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id", "androiduser");

		h.addChild(Node.ELEMENT, unt);
		Element username = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Username");
		username.addChild(Node.TEXT, "ppuc_mobile");
		unt.addChild(Node.ELEMENT, username);
		Element password = new Element().createElement("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Password");
		password.setAttribute(null, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
		password.addChild(Node.TEXT, "YOUR_PASSWORD");
		unt.addChild(Node.ELEMENT, password);
		return h;
	}
}
