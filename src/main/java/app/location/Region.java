/*
 * A named circle given by centre latitude, longitude and integer radius, parsed from a four-field
 * comma string. Equality and hashing use the name alone.
 */
package app.location;


public final class Region {
    public String name;
    public double latitude;
    public double longitude;
    public int radius;

    public Region() {
    }

    // Parses "name,latitude,longitude,radius"
    public static Region parse(String regionData) throws Exception {
        String[] fields = regionData.split(",");
        Region region = new Region();

        // The split runs before this check, so "home,1.5,2.5" with three fields throws, and so
        // does a name containing a comma, which yields five fields.
        if (fields.length != 4) {
            throw new Exception("Invalid region format: " + regionData);
        }

        region.name = fields[0];
        // A NumberFormatException from any of these parses also reaches the caller.
        region.latitude = Double.parseDouble(fields[1]);
        region.longitude = Double.parseDouble(fields[2]);
        region.radius = Integer.parseInt(fields[3]);

        return region;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Region)) return false;
        Region other = (Region) obj;
        // Regions with the same name but different coordinates are equal, in line with hashCode.
        return this.name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public final String toString() {
        return name + "(" + latitude + "," + longitude + "," + radius + ")";
    }
}
