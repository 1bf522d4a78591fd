/*
 * Parses a reply of 52 comma-separated hexadecimal fields into four maps of 13 counters each: a
 * 'current' value plus history entries 'n-1' to 'n-12'. getFirstValue, getSecondValue,
 * getThirdValue and getFourthValue read the current entry of secondGroup, firstGroup, fourthGroup
 * and thirdGroup. The matching *ValueAt getters read, index 0 included, thirdGroup, fourthGroup,
 * firstGroup and secondGroup. The maps are empty until parse runs, and they travel through Android
 * parcels as a size followed by key and value pairs for each map.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import app.iridium.model.CounterSet;

public class ChannelCounters implements CounterSet, Parcelable {
    private Map<String, Long> firstGroup;
    private Map<String, Long> secondGroup;
    private Map<String, Long> thirdGroup;
    private Map<String, Long> fourthGroup;

    public ChannelCounters() {
        firstGroup = new HashMap<>();
        secondGroup = new HashMap<>();
        thirdGroup = new HashMap<>();
        fourthGroup = new HashMap<>();
    }

    @Override
    public long getFirstValue() {
        // Before parse, or for an absent key, the map returns null and unboxing to long throws
        // NullPointerException.
        return secondGroup.get("current");
    }

    @Override
    public long getFirstValueAt(int realIndex) {
        // Index 0 yields thirdGroup's current value through getFourthValue and 1 to 12 yield its
        // history; other indexes find no key and throw on unboxing.
        if (realIndex == 0) return getFourthValue();
        return thirdGroup.get("n-" + realIndex);
    }

    @Override
    public long getSecondValue() {
        return firstGroup.get("current");
    }

    @Override
    public long getSecondValueAt(int realIndex) {
        // Index 0 goes through getThirdValue to fourthGroup's current value, so the whole series
        // comes from fourthGroup.
        if (realIndex == 0) return getThirdValue();
        return fourthGroup.get("n-" + realIndex);
    }

    @Override
    public long getThirdValue() {
        return fourthGroup.get("current");
    }

    @Override
    public long getThirdValueAt(int realIndex) {
        // Index 0 reads firstGroup's current value via getSecondValue; higher indexes read
        // firstGroup history.
        if (realIndex == 0) return getSecondValue();
        return firstGroup.get("n-" + realIndex);
    }

    @Override
    public long getFourthValue() {
        return thirdGroup.get("current");
    }

    @Override
    public long getFourthValueAt(int realIndex) {
        // Index 0 reads secondGroup's current value via getFirstValue; higher indexes read
        // secondGroup history.
        if (realIndex == 0) return getFirstValue();
        return secondGroup.get("n-" + realIndex);
    }

    @Override
    public CounterSet parse(String reply) {
        // Group g occupies indices 13g to 13g+12, current value first, so index 14 becomes
        // secondGroup 'n-1'; fewer than 52 fields throws ArrayIndexOutOfBoundsException and a
        // non-hex field throws NumberFormatException.
        String[] stringValues = reply.split(",");
        // All bits set, so the first current value is stored unchanged.
        long l = ~0L;
        firstGroup.put("current", Long.parseLong(stringValues[0], 16) & l);
        for (int i = 1; i < 13; i++) {
            // First-group history keeps only the low 8 bits, so '1FF' is stored as 255; the other
            // groups are not masked.
            firstGroup.put("n-" + i, Long.parseLong(stringValues[i], 16) & 0x000000FF);
        }
        secondGroup.put("current", Long.parseLong(stringValues[13], 16));
        for (int i = 1; i < 13; i++) {
            secondGroup.put("n-" + i, Long.parseLong(stringValues[i + 13], 16));
        }
        thirdGroup.put("current", Long.parseLong(stringValues[26], 16));
        for (int i = 1; i < 13; i++) {
            thirdGroup.put("n-" + i, Long.parseLong(stringValues[i + 26], 16));
        }
        fourthGroup.put("current", Long.parseLong(stringValues[39], 16));
        for (int i = 1; i < 13; i++) {
            fourthGroup.put("n-" + i, Long.parseLong(stringValues[i + 39], 16));
        }
        return this;
    }

    /**
     * Reads the groups in the order writeToParcel wrote them; changing either side alone misaligns
     * every later group.
     */
    protected ChannelCounters(Parcel in) {
        int firstGroupSize = in.readInt();
        firstGroup = new HashMap<String, Long>(firstGroupSize);
        for (int i = 0; i < firstGroupSize; i++) {
            String key = in.readString();
            Long value = (Long) in.readValue(Long.class.getClassLoader());
            firstGroup.put(key, value);
        }
        int secondGroupSize = in.readInt();
        secondGroup = new HashMap<String, Long>(secondGroupSize);
        for (int i = 0; i < secondGroupSize; i++) {
            String key = in.readString();
            Long value = (Long) in.readValue(Long.class.getClassLoader());
            secondGroup.put(key, value);
        }
        int thirdGroupSize = in.readInt();
        thirdGroup = new HashMap<String, Long>(thirdGroupSize);
        for (int i = 0; i < thirdGroupSize; i++) {
            String key = in.readString();
            Long value = (Long) in.readValue(Long.class.getClassLoader());
            thirdGroup.put(key, value);
        }
        int fourthGroupSize = in.readInt();
        fourthGroup = new HashMap<String, Long>(fourthGroupSize);
        for (int i = 0; i < fourthGroupSize; i++) {
            String key = in.readString();
            Long value = (Long) in.readValue(Long.class.getClassLoader());
            fourthGroup.put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each map is written as its size and then its key and value pairs, so entry order inside
        // a map does not matter.
        dest.writeInt(firstGroup.size());
        for (Map.Entry<String, Long> entry : firstGroup.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
        dest.writeInt(secondGroup.size());
        for (Map.Entry<String, Long> entry : secondGroup.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
        dest.writeInt(thirdGroup.size());
        for (Map.Entry<String, Long> entry : thirdGroup.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
        dest.writeInt(fourthGroup.size());
        for (Map.Entry<String, Long> entry : fourthGroup.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract finds this static field by name when unparceling.
     */
    public static final Creator<ChannelCounters> CREATOR = new PingInfoCreator();
}
