package app.location.sample;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fixes of one provider in the order they arrived; the latest is the last one added.
 */
public final class SampleSet implements Iterable<LocationSample> {
    private final List<LocationSample> samples = new ArrayList<>();

    public synchronized void add(LocationSample sample) {
        samples.add(sample);
    }

    /** The last fix added, or null while the set is empty. */
    public synchronized LocationSample latest() {
        return samples.isEmpty() ? null : samples.get(samples.size() - 1);
    }

    public LocationSample getLatest() {
        return latest();
    }

    /** The set's status is its latest fix's (errorCode 0 = ok). */
    public LocationSample getStatus() {
        return latest();
    }

    public synchronized int size() {
        return samples.size();
    }

    @Override
    public synchronized Iterator<LocationSample> iterator() {
        return new ArrayList<>(samples).iterator();
    }
}
