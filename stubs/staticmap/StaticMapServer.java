package staticmap;

import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the Google Static Maps service, which these machines cannot reach: an HTTP server
 * on 127.0.0.1 that answers /maps/api/staticmap with a PNG of the asked size, centre and zoom (Web
 * Mercator, a 256-pixel world at zoom 0). A pixel inside a polygon of the land file is drawn in the
 * style=feature:all|color: colour, the rest in the style=feature:water|color: colour. The land file
 * holds one polygon a line: "lat,lng lat,lng ...".
 */
public class StaticMapServer extends NanoHTTPD {
    private final List<double[][]> polygons = new ArrayList<>();

    public StaticMapServer(File landFile) throws IOException {
        super("127.0.0.1", 0);
        for (String line : Files.readAllLines(landFile.toPath())) {
            if (line.trim().isEmpty()) continue;
            String[] points = line.trim().split("\\s+");
            double[][] polygon = new double[2][points.length];
            for (int i = 0; i < points.length; i++) {
                String[] point = points[i].split(",");
                polygon[0][i] = Double.parseDouble(point[0]);
                polygon[1][i] = Double.parseDouble(point[1]);
            }
            polygons.add(polygon);
        }
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The address of the service, for MapsActivity.SETTING_STATIC_MAP_URL. */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/maps/api/staticmap";
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().equals("/maps/api/staticmap")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        // Parameters other than center, size, zoom and style, such as markers, path and maptype,
        // are ignored here, unlike the Static Maps service, which draws or applies them.
        Map<String, List<String>> parameters = session.getParameters();
        BufferedImage image;
        double centreX, centreY, world;
        int land = Color.LTGRAY, water = Color.BLUE;
        try {
            String[] centre = parameters.get("center").get(0).split(",");
            String[] size = parameters.get("size").get(0).split("x");
            world = 256 * Math.pow(2, Integer.parseInt(parameters.get("zoom").get(0)));
            image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            double sin = Math.sin(Math.toRadians(Double.parseDouble(centre[0])));
            centreX = (Double.parseDouble(centre[1]) + 180) / 360 * world;
            centreY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
            List<String> styles = parameters.containsKey("style") ? parameters.get("style") : Collections.<String>emptyList();
            for (String style : styles) {
                if (style.startsWith("feature:all|color:")) land = colour(style.substring(18));
                if (style.startsWith("feature:water|color:")) water = colour(style.substring(20));
            }
        } catch (RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request: " + e);
        }

        for (int y = 0; y < image.getHeight(); y++) {
            double worldY = centreY + y + 0.5 - image.getHeight() / 2.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
            for (int x = 0; x < image.getWidth(); x++) {
                double worldX = centreX + x + 0.5 - image.getWidth() / 2.0;
                double lng = ((worldX / world * 360) % 360 + 360) % 360 - 180;
                image.setRGB(x, y, onLand(lat, lng) ? land : water);
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png.toByteArray()), png.size());
    }

    /** A colour as 0xRRGGBB or a name such as blue. */
    private static int colour(String value) {
        return Color.parseColor(value.startsWith("0x") ? "#" + value.substring(2) : value);
    }

    /** Whether the point lies inside a land polygon (even-odd ray casting). */
    private boolean onLand(double lat, double lng) {
        for (double[][] polygon : polygons) {
            double[] lats = polygon[0], lngs = polygon[1];
            boolean inside = false;
            for (int i = 0, j = lats.length - 1; i < lats.length; j = i++) {
                if ((lats[i] > lat) != (lats[j] > lat)
                        && lng < (lngs[j] - lngs[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lngs[i]) {
                    inside = !inside;
                }
            }
            if (inside) return true;
        }
        return false;
    }
}
