// Builds src/main/res/raw/locations from outlines.txt in the FlatBuffers layout app.geodata reads:
// Region { areas: [Area] }, Area { name: string (required), latLngs: [LatLng], rings: [Ring] },
// Ring { latLngs: [LatLng] }, struct LatLng { lng: float; lat: float }.
// Run: java -cp <flatbuffers-java.jar> MakeLocations.java outlines.txt ../../src/main/res/raw/locations
import com.google.flatbuffers.FlatBufferBuilder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MakeLocations {
    public static void main(String[] args) throws Exception {
        FlatBufferBuilder builder = new FlatBufferBuilder(4096);
        List<Integer> areas = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+");
            int name = builder.createString(parts[0]);
            builder.startVector(8, parts.length - 1, 4);
            // vectors are written back to front
            for (int i = parts.length - 1; i >= 1; i--) {
                String[] ll = parts[i].split(",");
                builder.prep(4, 8);
                builder.putFloat(Float.parseFloat(ll[0]));
                builder.putFloat(Float.parseFloat(ll[1]));
            }
            int latLngs = builder.endVector();
            builder.startTable(4);
            builder.addOffset(0, name, 0);
            builder.addOffset(1, latLngs, 0);
            int area = builder.endTable();
            builder.required(area, 4);
            areas.add(area);
        }
        builder.startVector(4, areas.size(), 4);
        for (int i = areas.size() - 1; i >= 0; i--) builder.addOffset(areas.get(i));
        int vector = builder.endVector();
        builder.startTable(1);
        builder.addOffset(0, vector, 0);
        builder.finish(builder.endTable());
        ByteBuffer data = builder.dataBuffer();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        Files.write(Paths.get(args[1]), bytes);
    }
}
