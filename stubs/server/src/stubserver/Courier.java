/*
 * Stand-in for the courier order web site on www.pocztex.pl (CourierFormMetaData), over HTTPS:
 *   GET  /zamow-kuriera/                    the form page; opens a session (Set-Cookie PHPSESSID)
 *                                           and lists the countries in <select name="P_Kraj_doreczenia">
 *   GET  .../apps/captha/imgauth_m.php      a new captcha (5 digits) for the session, as a PNG
 *   GET  .../apps/kod_auth.php?kod_aut=     "true" when the answer matches the session's captcha
 *   POST .../apps/kod.php        kod_w=     "voivodeship | county" of the postcode (" | " unknown)
 *   POST .../apps/kod_m.php      kod_w=     the postcode's places as <option value="...">
 *   POST .../apps/wynik_godziny_odbioru.php data_odbioru=DD-MM-YYYY: the pickup hours offered
 *                                           that day as <option value="HH:MM">
 *   POST .../apps/wynik_zamowienie.php      the order: checked against the session's captcha, the
 *                                           postcode data, the hours and the lists; stored and
 *                                           answered with its number, or "0" when refused
 * Seeded from data/courier.txt (terms, countries, postcodes) and data/courier_form.html.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Courier {

    public static final String HOST = "www.pocztex.pl";
    public static final String FORM_PATH = "/zamow-kuriera/";
    public static final String APPS = "/jowisz/themes/poczta-polska/apps/";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu");
    /** Pickups are booked up to this many days ahead. */
    private static final int DAYS_AHEAD = 30;

    /** One postcode's lookup data. */
    public static final class PostCode {
        public final String wojewodztwo;
        public final String powiat;
        public final List<String> places;

        PostCode(String wojewodztwo, String powiat, List<String> places) {
            this.wojewodztwo = wojewodztwo;
            this.powiat = powiat;
            this.places = places;
        }
    }

    private final StubServer server;
    private final Random random = new Random();
    private final List<String> terms = new ArrayList<>();
    private final List<String> countries = new ArrayList<>();
    private final Map<String, PostCode> postCodes = new LinkedHashMap<>();
    /** Session id to its current captcha answer (null before an image was fetched). */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private String lastCaptcha;

    Courier(StubServer server) {
        this.server = server;
        reset();
        server.route(HOST, FORM_PATH, this::form);
        server.route(HOST, APPS + "captha/imgauth_m.php", this::captcha);
        server.route(HOST, APPS + "kod_auth.php", this::captchaCheck);
        server.route(HOST, APPS + "kod.php", this::region);
        server.route(HOST, APPS + "kod_m.php", this::places);
        server.route(HOST, APPS + "wynik_godziny_odbioru.php", this::hours);
        server.route(HOST, APPS + "wynik_zamowienie.php", this::order);
    }

    /** The answer of the captcha image served last. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** The orders taken so far, each as the form fields it was sent with plus its "numer". */
    public synchronized List<Map<String, String>> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized void reset() {
        terms.clear();
        countries.clear();
        postCodes.clear();
        sessions.clear();
        orders.clear();
        lastCaptcha = null;
        List<String> section = null;
        for (String line : server.readData("courier.txt").split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("[terms]")) {
                section = terms;
            } else if (line.equals("[countries]")) {
                section = countries;
            } else if (line.equals("[postcodes]")) {
                section = null;
            } else if (section != null) {
                section.add(line);
            } else {
                String[] parts = line.split("\\|");
                List<String> places = new ArrayList<>();
                for (String place : parts[3].split(",")) {
                    places.add(place.trim());
                }
                postCodes.put(parts[0].trim(), new PostCode(parts[1].trim(), parts[2].trim(), places));
            }
        }
    }

    /** The pickup hours offered on a day: none on Sundays, in the past or too far ahead. */
    public static List<String> hoursFor(LocalDate day, LocalDateTime now) {
        List<String> hours = new ArrayList<>();
        if (day.isBefore(now.toLocalDate()) || day.isAfter(now.toLocalDate().plusDays(DAYS_AHEAD))
                || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return hours;
        }
        int last = day.getDayOfWeek() == DayOfWeek.SATURDAY ? 11 : 16;
        for (int hour = 8; hour <= last; hour++) {
            // The same day, a courier needs two hours' notice.
            if (!day.equals(now.toLocalDate()) || hour >= now.getHour() + 2) {
                hours.add(String.format("%02d:00", hour));
            }
        }
        return hours;
    }

    private Response form(Request request) {
        if (!request.method.equals("GET")) {
            return Response.status(405);
        }
        String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        synchronized (this) {
            sessions.put(session, null);
        }
        String page = server.readData("courier_form.html")
                .replace("{{terms}}", options(terms))
                .replace("{{countries}}", options(countries));
        return Response.html(page).header("Set-Cookie", "PHPSESSID=" + session + "; path=/");
    }

    private Response captcha(Request request) {
        String session = session(request);
        if (session == null) {
            return Response.status(403);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(random.nextInt(10));
        }
        synchronized (this) {
            sessions.put(session, code.toString());
            lastCaptcha = code.toString();
        }
        return Response.bytes("image/png", png(code.toString()));
    }

    private Response captchaCheck(Request request) {
        return Response.html(captchaMatches(request, request.query("kod_aut")) ? "true" : "false");
    }

    private Response region(Request request) {
        PostCode code = postCodes.get(request.form().getOrDefault("kod_w", ""));
        return Response.html(code == null ? " | " : code.wojewodztwo + " | " + code.powiat);
    }

    private Response places(Request request) {
        PostCode code = postCodes.get(request.form().getOrDefault("kod_w", ""));
        return Response.html(code == null ? "" : options(code.places));
    }

    private Response hours(Request request) {
        List<String> hours;
        try {
            hours = hoursFor(LocalDate.parse(request.form().getOrDefault("data_odbioru", ""), DATE), LocalDateTime.now());
        } catch (DateTimeParseException e) {
            hours = Collections.emptyList();
        }
        return Response.html("<option value=\"\">wybierz godzinę</option>\n" + options(hours));
    }

    private Response order(Request request) {
        if (!request.method.equals("POST")) {
            return Response.status(405);
        }
        Map<String, String> form = request.form();
        if (!accepted(request, form)) {
            return Response.html("0");
        }
        synchronized (this) {
            Map<String, String> order = new LinkedHashMap<>(form);
            order.put("numer", String.valueOf(orders.size() + 1));
            orders.add(order);
            // A captcha answers for one order only.
            sessions.put(session(request), null);
            return Response.html(order.get("numer"));
        }
    }

    private boolean accepted(Request request, Map<String, String> form) {
        if (!captchaMatches(request, form.get("kod_aut")) || !"checked".equals(form.get("zgoda_dane"))
                || !"add".equals(form.get("opcja"))) {
            return false;
        }
        for (String required : new String[] {"nazwisko", "telefon", "email", "ulica", "nrdomu"}) {
            if (form.getOrDefault(required, "").trim().isEmpty()) {
                return false;
            }
        }
        if (!form.get("email").contains("@")) {
            return false;
        }
        PostCode code = postCodes.get(form.getOrDefault("kodp", ""));
        if (code == null || !code.places.contains(form.get("miejscowosc"))
                || !code.wojewodztwo.equals(form.get("wojewodztwo")) || !code.powiat.equals(form.get("powiat"))) {
            return false;
        }
        try {
            LocalDate day = LocalDate.parse(form.getOrDefault("P_5_Data_odbioru", ""), DATE);
            if (!hoursFor(day, LocalDateTime.now()).contains(form.get("P_6_Godzina_odbioru"))) {
                return false;
            }
            double mass = Double.parseDouble(form.getOrDefault("waga8", "").replace(',', '.'));
            if (mass <= 0 || mass > 100) {
                return false;
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            return false;
        }
        String destination = form.getOrDefault("P_7_Kraj_przeznaczenia", "");
        if (destination.equals("kraj")) {
            return !form.getOrDefault("P_Miejscowosc_doreczenia", "").trim().isEmpty()
                    && terms.contains(form.get("P_10_Termin_doreczenia"));
        }
        return destination.equals("zagranica") && countries.contains(form.get("P_Kraj_doreczenia"));
    }

    private synchronized boolean captchaMatches(Request request, String answer) {
        String session = session(request);
        String captcha = session == null ? null : sessions.get(session);
        return captcha != null && captcha.equalsIgnoreCase(answer == null ? "" : answer.trim());
    }

    /** The request's known PHPSESSID, or null. */
    private synchronized String session(Request request) {
        String cookies = request.header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("PHPSESSID") && sessions.containsKey(pair[1])) {
                return pair[1];
            }
        }
        return null;
    }

    private static String options(List<String> values) {
        StringBuilder html = new StringBuilder();
        for (String value : values) {
            html.append("<option value=\"").append(value).append("\">").append(value).append("</option>\n");
        }
        return html.toString();
    }

    /** Digits 0-9 in a 3x5 pixel font, one row of three bits per entry. */
    private static final int[][] FONT = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
    };

    /** The code drawn dark on light grey with a few noise dots, as a greyscale PNG. */
    private byte[] png(String code) {
        int scale = 4;
        int width = (code.length() * 4 + 1) * scale;
        int height = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                int gx = x / scale - 1;
                int gy = y / scale - 1;
                boolean ink = false;
                if (gx >= 0 && gy >= 0 && gy < 5 && gx % 4 < 3 && gx / 4 < code.length()) {
                    int row = FONT[code.charAt(gx / 4) - '0'][gy];
                    ink = (row >> (2 - gx % 4) & 1) == 1;
                }
                raw.write(ink ? 0x30 : random.nextInt(20) == 0 ? 0x90 : 0xE0);
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
                raw.writeTo(deflater);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(ihdr);
            header.writeInt(width);
            header.writeInt(height);
            header.write(new byte[] {8, 0, 0, 0, 0}); // 8-bit greyscale
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
