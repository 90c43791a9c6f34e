/*
 * Builds the offline map folder the app unzips into <external>/mobotex/ from one OSM XML file:
 *   offlineMap1012-gh/                    GraphHopper 0.3 graph, car (MapOsmForgeFragment loads
 *                                         mobotex/offlineMap1012, which GraphHopper turns into
 *                                         mobotex/offlineMap1012-gh)
 *   offlineMap1012-gh/offlineMap1012-gh/  GraphHopper 0.3 graph, foot (loaded as
 *                                         mobotex/offlineMap1012-gh/offlineMap1012)
 *   offlineMap1012-gh/offlineMap1012.map  mapsforge map file (writer 0.4.1, file version 3)
 * Both graphs are prepared with contraction hierarchies for the "fastest" weighting, as the app
 * calls setCHShortcuts("fastest") before load. Not part of the app build.
 * Arguments: OSM file, output folder.
 */
package mapdata;

import com.graphhopper.GraphHopper;
import com.graphhopper.util.CmdArgs;
import org.openstreetmap.osmosis.core.Osmosis;

import java.io.File;

public class Generate {

    static final String NAME = "offlineMap1012";

    // map area, centre and start zoom, the same as in the OSM file's bounds and the main JSON
    static final String BBOX = "49.0140,12.0895,49.0240,12.1045";
    static final String CENTER = "49.0190,12.0970";

    public static void main(String[] args) throws Exception {
        File osm = new File(args[0]).getCanonicalFile();
        File out = new File(args[1]).getCanonicalFile();
        File carDir = new File(out, NAME + "-gh");
        File footDir = new File(carDir, NAME + "-gh");
        delete(carDir);
        footDir.getParentFile().mkdirs();

        importGraph(osm, carDir, "CAR");
        importGraph(osm, footDir, "FOOT");
        writeMap(osm, new File(carDir, NAME + ".map"));
        System.out.println("written " + carDir);
        // the map writer's thread pool is never shut down
        System.exit(0);
    }

    static void importGraph(File osm, File dir, String vehicle) {
        CmdArgs args = new CmdArgs()
                .put("osmreader.osm", osm.getPath())
                .put("graph.location", dir.getPath())
                .put("osmreader.acceptWay", vehicle)
                .put("prepare.chShortcuts", "fastest")
                .put("prepare.minNetworkSize", "1")
                .put("graph.dataaccess", "RAM_STORE")
                // small segments keep the stored files small (the default is 1 MB per file)
                .put("graph.dataaccess.segmentSize", "4096")
                .put("index.highResolution", "500");
        GraphHopper hopper = new GraphHopper().init(args);
        hopper.importOrLoad();
        System.out.println(vehicle + " graph: " + hopper.getGraph().getNodes() + " nodes in " + dir);
        hopper.close();
    }

    static void writeMap(File osm, File map) {
        Osmosis.run(new String[]{
                "-q",
                "-p", "org.mapsforge.map.writer.osmosis.MapFileWriterPluginLoader",
                "--read-xml", "file=" + osm.getPath(),
                "--mapfile-writer", "file=" + map.getPath(),
                "bbox=" + BBOX,
                "map-start-position=" + CENTER,
                "map-start-zoom=15",
                "type=ram",
                "comment=offline map 1012 (hand-written OSM data)"
        });
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
