/*
 * Decodes the three Vorbis header packets, one readHeaders call per packet, checking a type byte
 * and the "vorbis" magic before dispatching. The fields double as an order guard: a non-zero
 * sampleRate means the identification header was read, and non-null books means a setup header
 * was. readSetup fills parallel type and setup arrays, where each type indexes a backend from a
 * static BACKENDS table. release hands each setup back to the backend that built it, then clears
 * the fields.
 */
package unnamed;

/**
 * Stream information from the three Vorbis headers: identification (type 1), comment (type 3)
 * and setup (type 5) with codebooks, time, floor, residue and mapping setups and modes.
 */
public class VorbisInfo {
    /**
     * Compared against bytes read as 0 to 255; the letters are ASCII below 128, so they match the
     * signed bytes.
     */
    private static byte[] MAGIC = "vorbis".getBytes();

    public int channels;
    public int sampleRate;
    /**
     * Index 0 holds the short block size and index 1 the long one.
     */
    public int[] blockSizes = new int[2];
    public Codebook[] books;
    public Object[] times;
    public int[] floorTypes;
    public Object[] floors;
    public int[] residueTypes;
    public Object[] residues;
    public int[] mappingTypes;
    public Object[] mappings;
    public Mode[] modes;

    /**
     * The type arrays and blockSizes keep their values; nulling the setup arrays is what stops
     * release from revisiting them.
     */
    public void reset() {
        channels = 0;
        sampleRate = 0;
        books = null;
        times = null;
        floors = null;
        residues = null;
        mappings = null;
        modes = null;
    }

    /**
     * Null entries are skipped, so a setup that failed partway can still be released.
     */
    public void release() {
        for (int i = 0; floors != null && i < floors.length; i++) {
            if (floors[i] != null) FloorBackend.BACKENDS[floorTypes[i]].free(floors[i]);
        }
        for (int i = 0; residues != null && i < residues.length; i++) {
            if (residues[i] != null) ResidueBackend.BACKENDS[residueTypes[i]].free(residues[i]);
        }
        for (int i = 0; mappings != null && i < mappings.length; i++) {
            if (mappings[i] != null) MappingBackend.BACKENDS[mappingTypes[i]].free(mappings[i]);
        }
        for (int i = 0; times != null && i < times.length; i++) {
            // Time type 0 is the only time backend, so every entry goes to it.
            if (times[i] != null) TimeBackend.BACKENDS[0].accept(times[i]);
        }
        reset();
    }

    /**
     * Reads one header packet; returns 0, or -1 when it is not a valid Vorbis header.
     */
    public int readHeaders(VorbisComment comment, OggPacket packet) {
        BitReader r = new BitReader();
        r.setInput(packet.data, packet.offset, packet.bytes);
        int type = r.read(8);
        for (int i = 0; i < MAGIC.length; i++) {
            if (r.read(8) != MAGIC[i]) return -1;
        }
        switch (type) {
            case 1:
                // The identification header must open the stream.
                if (packet.beginningOfStream == 0 || sampleRate != 0) return -1;
                return readInfo(r);
            case 3:
                // A comment header is accepted only after an identification header.
                if (sampleRate == 0) return -1;
                return comment.unpack(r);
            case 5:
                // A non-null books rejects a second setup header.
                if (sampleRate == 0 || books != null) return -1;
                if (readSetup(r) < 0) {
                    // release ends in reset, which zeroes sampleRate, so after a failed setup the
                    // identification header must be read again.
                    release();
                    return -1;
                }
                return 0;
        }
        return -1;
    }

    private int readInfo(BitReader r) {
        // The version field must be 0.
        if (r.read(32) != 0) return -1;
        channels = r.read(8);
        sampleRate = r.read(32);
        // Three 32-bit fields, the bitrates, are skipped.
        r.read(32);
        r.read(32);
        r.read(32);
        // Sizes are stored as exponents: 8 gives 256 and 11 gives 2048.
        blockSizes[0] = 1 << r.read(4);
        blockSizes[1] = 1 << r.read(4);
        // The short block must be at least 64, the long one no smaller than the short and at most
        // 8192; the last bit is a framing flag that must be 1.
        if (channels < 1 || sampleRate < 1 || blockSizes[0] < 64 || blockSizes[1] < blockSizes[0] || blockSizes[1] > 8192 || r.read(1) != 1) {
            reset();
            return -1;
        }
        return 0;
    }

    private int readSetup(BitReader r) {
        // Counts are stored as the value minus one, so 0 means one codebook.
        books = new Codebook[r.read(8) + 1];
        for (int i = 0; i < books.length; i++) {
            CodebookSetup setup = new CodebookSetup();
            if (setup.decode(r) < 0) return -1;
            books[i] = new Codebook(setup);
        }
        times = new Object[r.read(6) + 1];
        for (int i = 0; i < times.length; i++) {
            if (r.read(16) != 0) return -1;
            times[i] = TimeBackend.BACKENDS[0].handle(this, r);
        }
        floorTypes = new int[r.read(6) + 1];
        floors = new Object[floorTypes.length];
        for (int i = 0; i < floors.length; i++) {
            floorTypes[i] = r.read(16);
            // The type is range-checked before it indexes BACKENDS.
            if (floorTypes[i] < 0 || floorTypes[i] >= FloorBackend.BACKENDS.length) return -1;
            // The assignment happens before the null test, so release can free every entry
            // unpacked before the failing one.
            if ((floors[i] = FloorBackend.BACKENDS[floorTypes[i]].unpack(this, r)) == null) return -1;
        }
        residueTypes = new int[r.read(6) + 1];
        residues = new Object[residueTypes.length];
        for (int i = 0; i < residues.length; i++) {
            residueTypes[i] = r.read(16);
            if (residueTypes[i] < 0 || residueTypes[i] >= ResidueBackend.BACKENDS.length) return -1;
            if ((residues[i] = ResidueBackend.BACKENDS[residueTypes[i]].unpack(this, r)) == null) return -1;
        }
        mappingTypes = new int[r.read(6) + 1];
        mappings = new Object[mappingTypes.length];
        for (int i = 0; i < mappings.length; i++) {
            mappingTypes[i] = r.read(16);
            if (mappingTypes[i] < 0 || mappingTypes[i] >= MappingBackend.BACKENDS.length) return -1;
            if ((mappings[i] = MappingBackend.BACKENDS[mappingTypes[i]].unpack(this, r)) == null) return -1;
        }
        modes = new Mode[r.read(6) + 1];
        for (int i = 0; i < modes.length; i++) {
            Mode mode = modes[i] = new Mode();
            mode.blockFlag = r.read(1);
            mode.windowType = r.read(16);
            mode.transformType = r.read(16);
            mode.mapping = r.read(8);
            // Window and transform types must be 0, and mapping must index an unpacked mapping.
            if (mode.windowType != 0 || mode.transformType != 0 || mode.mapping < 0 || mode.mapping >= mappings.length) return -1;
        }
        return r.read(1) == 1 ? 0 : -1;
    }
}
