/*
 * Reads a type-0 mapping from the setup header, builds the per-submap decoding state, and turns
 * one audio packet into PCM. unpack must run first; look takes its MappingSetup and picks each
 * submap's floor and residue backend from the static BACKENDS tables by the type numbers in info,
 * and inverse then works only from that look. Inside inverse, floors decode first so that residue
 * decoding knows which channels carry data. Inverse coupling runs after every residue and before
 * the floor is applied.
 */
package unnamed;

/**
 * Mapping type 0. The setup is a MappingSetup (size submaps, buffer0 channel mux, buffer1 to
 * buffer3 time, floor and residue per submap, count coupling steps, buffer5 and buffer6 magnitude
 * and angle channels); the look is a MappingLook.
 */
public class Mapping0 extends MappingBackend {

    public Object unpack(VorbisInfo info, BitReader r) {
        MappingSetup setup = new MappingSetup();
        // One flag bit chooses between a 4-bit submap count plus one (1 to 16) and a single
        // submap.
        setup.size = r.read(1) != 0 ? r.read(4) + 1 : 1;
        if (r.read(1) != 0) {
            // The coupling step count is 8 bits plus one, so 1 to 256, which fits the 256 slots of
            // buffer5 and buffer6.
            setup.count = r.read(8) + 1;
            int bits = CodebookSetup.bitLength(info.channels - 1);
            for (int i = 0; i < setup.count; i++) {
                int magnitude = setup.buffer5[i] = r.read(bits);
                int angle = setup.buffer6[i] = r.read(bits);
                // The whole setup is rejected when a step names the same channel twice or names a
                // channel outside 0 to channels-1.
                if (magnitude == angle || magnitude < 0 || angle < 0 || magnitude >= info.channels || angle >= info.channels) return null;
            }
        }
        // Two reserved bits must be zero, or the setup is rejected.
        if (r.read(2) != 0) return null;
        // With one submap, buffer0 is not read and keeps its zero default, so every channel maps
        // to submap 0.
        if (setup.size > 1) {
            for (int i = 0; i < info.channels; i++) {
                setup.buffer0[i] = r.read(4);
                if (setup.buffer0[i] < 0 || setup.buffer0[i] >= setup.size) return null;
            }
        }
        for (int i = 0; i < setup.size; i++) {
            setup.buffer1[i] = r.read(8);
            setup.buffer2[i] = r.read(8);
            setup.buffer3[i] = r.read(8);
            // Floor and residue numbers are range-checked here so that look can index info.floors
            // and info.residues directly.
            if (setup.buffer2[i] < 0 || setup.buffer2[i] >= info.floors.length || setup.buffer3[i] < 0 || setup.buffer3[i] >= info.residues.length) return null;
        }
        return setup;
    }

    public Object look(DecoderState state, Mode mode, Object data) {
        VorbisInfo info = state.info;
        MappingSetup setup = (MappingSetup) data;
        MappingLook look = new MappingLook();
        look.root = mode;
        look.state = setup;
        look.depth = info.channels;
        look.names = new Object[setup.size];
        look.values = new Object[setup.size];
        look.stack = new Object[setup.size];
        look.handlers = new TimeBackend[setup.size];
        look.filters = new FloorBackend[setup.size];
        look.nodes = new ResidueBackend[setup.size];
        for (int i = 0; i < setup.size; i++) {
            int floor = setup.buffer2[i];
            int residue = setup.buffer3[i];
            look.handlers[i] = TimeBackend.BACKENDS[0];
            look.names[i] = look.handlers[i].handle(state, mode, info.times[0]);
            // The floor's type number in info picks the backend, and that backend builds its own
            // look from the floor's setup.
            look.filters[i] = FloorBackend.BACKENDS[info.floorTypes[floor]];
            look.values[i] = look.filters[i].look(state, mode, info.floors[floor]);
            look.nodes[i] = ResidueBackend.BACKENDS[info.residueTypes[residue]];
            look.stack[i] = look.nodes[i].look(state, mode, info.residues[residue]);
        }
        return look;
    }

    public void free(Object data) {
    }

    /**
     * Decodes the rest of an audio packet into block.pcm: floors, residues, inverse coupling,
     * floor times residue and the inverse MDCT.
     */
    public int inverse(Block block, Object data) {
        MappingLook look = (MappingLook) data;
        MappingSetup setup = look.state;
        int channels = look.depth;
        // n is half the block size, which is the number of spectral values per channel.
        int n = block.blockSize / 2;
        float[][] pcm = block.pcm;
        int[] nonZero = new int[channels];
        Object[] floors = block.floors;
        for (int i = 0; i < channels; i++) {
            int submap = setup.buffer0[i];
            floors[i] = look.filters[submap].inverse1(block, look.values[submap], floors[i]);
            nonZero[i] = floors[i] != null ? 1 : 0;
            // The channel is cleared so that residue decoding can add into it.
            java.util.Arrays.fill(pcm[i], 0, n, 0f);
        }
        // If either channel of a coupling pair has a floor, both are marked nonzero so that both
        // residues are read. For example, a silent angle channel paired with a sounding magnitude
        // channel still gets its residue.
        for (int i = 0; i < setup.count; i++) {
            if (nonZero[setup.buffer5[i]] != 0 || nonZero[setup.buffer6[i]] != 0) {
                nonZero[setup.buffer5[i]] = nonZero[setup.buffer6[i]] = 1;
            }
        }
        float[][] vectors = new float[channels][];
        int[] flags = new int[channels];
        // Channels are gathered per submap in channel order, with their flags, and the residue
        // backend sees only the first count entries.
        for (int s = 0; s < setup.size; s++) {
            int count = 0;
            for (int i = 0; i < channels; i++) {
                if (setup.buffer0[i] == s) {
                    vectors[count] = pcm[i];
                    flags[count++] = nonZero[i];
                }
            }
            look.nodes[s].inverse(block, look.stack[s], vectors, flags, count);
        }
        // Steps are undone in reverse header order, and each pair is rebuilt from magnitude m and
        // angle a by sign. For example, m=3 and a=1 give magnitude 3 and angle 2, while m=3 and
        // a=-1 give magnitude 2 and angle 3.
        for (int i = setup.count - 1; i >= 0; i--) {
            float[] magnitudes = pcm[setup.buffer5[i]];
            float[] angles = pcm[setup.buffer6[i]];
            for (int j = 0; j < n; j++) {
                float m = magnitudes[j];
                float a = angles[j];
                if (m > 0) {
                    if (a > 0) {
                        angles[j] = m - a;
                    } else {
                        angles[j] = m;
                        magnitudes[j] = m + a;
                    }
                } else {
                    if (a > 0) {
                        angles[j] = m + a;
                    } else {
                        angles[j] = m;
                        magnitudes[j] = m - a;
                    }
                }
            }
        }
        for (int i = 0; i < channels; i++) {
            int submap = setup.buffer0[i];
            if (floors[i] != null) {
                look.filters[submap].inverse2(block, look.values[submap], floors[i], pcm[i]);
            } else {
                java.util.Arrays.fill(pcm[i], 0, n, 0f);
            }
            // blockFlag picks the transform, so short and long blocks each get their own inverse
            // MDCT size.
            block.state.transform[block.blockFlag].inverse(pcm[i]);
        }
        // Always returns 0.
        return 0;
    }
}
