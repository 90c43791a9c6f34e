/*
 * Reads the generated offline map folder back the way the app does: the .map file with mapsforge
 * 0.6.1's MapFile, the graphs with GraphHopper 0.3 (forMobile, setCHShortcuts("fastest"), load of
 * <folder>/offlineMap1012 for car and <folder>/offlineMap1012-gh/offlineMap1012 for foot, a
 * dijkstrabi request with the app's hints). Fails with a non-zero exit code on any problem.
 * Arguments: OSM file (unused), folder holding offlineMap1012-gh.
 */
package mapdata;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.reader.MapFile;

import java.io.File;

public class Verify {

    static final String NAME = "offlineMap1012";

    // places (main.sql / update.sql): 5001 Old Cathedral -> 5007 Clock Museum, 5010 Lindenhof
    // Bakery -> 5004 River Gate Tower, 5002 Old Town Hall -> 5011 Stadtgarten Beer Garden
    static final double[][] ROUTES = {
            {49.0199, 12.0947, 49.0208, 12.1008},
            {49.0175, 12.0986, 49.0217, 12.0936},
            {49.0199, 12.0977, 49.0163, 12.1023},
    };

    public static void main(String[] args) throws java.io.IOException {
        // GraphHopper 0.3 adds "-gh" only to a path without any "."
        File out = new File(args[1]).getCanonicalFile();
        checkMap(new File(out, NAME + "-gh/" + NAME + ".map"));
        for (double[] r : ROUTES) {
            checkRoute(new File(out, NAME).getAbsolutePath(), "car", r);
            checkRoute(new File(out, NAME + "-gh/" + NAME).getAbsolutePath(), "foot", r);
        }
        System.out.println("OK");
    }

    static void checkMap(File file) {
        MapFile mapFile = new MapFile(file);
        BoundingBox box = mapFile.boundingBox();
        System.out.println("map file version " + mapFile.getMapFileInfo().fileVersion + ", bounding box " + box
                + ", start " + mapFile.startPosition() + " zoom " + mapFile.startZoomLevel());
        byte zoom = 16;
        int ways = 0;
        int x0 = MercatorProjection.longitudeToTileX(box.minLongitude, zoom);
        int x1 = MercatorProjection.longitudeToTileX(box.maxLongitude, zoom);
        int y0 = MercatorProjection.latitudeToTileY(box.maxLatitude, zoom);
        int y1 = MercatorProjection.latitudeToTileY(box.minLatitude, zoom);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                MapReadResult result = mapFile.readMapData(new Tile(x, y, zoom, 256));
                ways += result.ways.size();
            }
        }
        System.out.println("ways read at zoom " + zoom + ": " + ways);
        mapFile.close();
        if (ways == 0) {
            throw new IllegalStateException("no ways in " + file);
        }
    }

    static void checkRoute(String path, String type, double[] r) {
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.setCHShortcuts("fastest");
        if (!hopper.load(path)) {
            throw new IllegalStateException("cannot load " + path);
        }
        GHResponse rsp = hopper.route(new GHRequest(r[0], r[1], r[2], r[3]).setAlgorithm("dijkstrabi")
                .putHint("instructions", false).putHint("douglas.minprecision", 1));
        System.out.println(type + " graph " + hopper.getGraph() + " nodes " + hopper.getGraph().getNodes()
                + ": found " + rsp.isFound() + ", distance " + rsp.getDistance() + " m, points "
                + rsp.getPoints().getSize() + ", errors " + rsp.getErrors());
        hopper.close();
        if (!rsp.isFound() || rsp.getDistance() <= 0) {
            throw new IllegalStateException("no " + type + " route");
        }
    }
}
