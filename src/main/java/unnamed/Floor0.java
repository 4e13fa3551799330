package unnamed;

/**
 * Floor type 0 (line spectral pairs). The setup is a Floor0Setup (sizeX order, sizeY rate, sizeZ
 * bark map size, originX amplitude bits, originY amplitude offset, originZ book count, slots
 * books); the look is a Floor0Look (data bark map, limit n, length bark map size, offset order,
 * buffer the Range set up for them).
 */
public class Floor0 extends FloorBackend {

    public Object unpack(VorbisInfo info, BitReader r) {
        Floor0Setup setup = new Floor0Setup();
        setup.sizeX = r.read(8);
        setup.sizeY = r.read(16);
        setup.sizeZ = r.read(16);
        setup.originX = r.read(6);
        setup.originY = r.read(8);
        setup.originZ = r.read(4) + 1;
        if (setup.sizeX < 1 || setup.sizeY < 1 || setup.sizeZ < 1) return null;
        for (int i = 0; i < setup.originZ; i++) {
            setup.slots[i] = r.read(8);
            if (setup.slots[i] < 0 || setup.slots[i] >= info.books.length) return null;
        }
        return setup;
    }

    public Object look(DecoderState state, Mode mode, Object data) {
        Floor0Setup setup = (Floor0Setup) data;
        Floor0Look look = new Floor0Look();
        look.material = setup;
        look.limit = state.info.blockSizes[mode.blockFlag] / 2;
        look.length = setup.sizeZ;
        look.offset = setup.sizeX;
        look.buffer.setRange(look.length, look.offset);
        look.data = new int[look.limit + 1];
        double scale = look.length / bark(0.5 * setup.sizeY);
        for (int i = 0; i < look.limit; i++) {
            look.data[i] = Math.min(look.length - 1, (int) Math.floor(bark((double) setup.sizeY * i / (2 * look.limit)) * scale));
        }
        look.data[look.limit] = -1;
        return look;
    }

    private static double bark(double x) {
        return 13.1 * Math.atan(0.00074 * x) + 2.24 * Math.atan(1.85e-8 * x * x) + 1e-4 * x;
    }

    public void free(Object data) {
    }

    /**
     * Returns the coefficients followed by the amplitude, or null when the floor is unused.
     */
    public Object inverse1(Block block, Object data, Object memo) {
        Floor0Look look = (Floor0Look) data;
        Floor0Setup setup = look.material;
        BitReader r = block.reader;
        int amplitude = r.read(setup.originX);
        if (amplitude <= 0) return null;
        int book = r.read(CodebookSetup.bitLength(setup.originZ));
        if (book < 0 || book >= setup.originZ) return null;
        Codebook c = block.state.info.books[setup.slots[book]];
        float[] out = new float[look.offset + c.dimensions + 1];
        float last = 0;
        for (int i = 0; i < look.offset; ) {
            int entry = c.decode(r);
            if (entry < 0) return null;
            for (int j = 0; j < c.dimensions; j++) {
                out[i++] = c.values[entry * c.dimensions + j] + last;
            }
            last = out[i - 1];
        }
        out[look.offset] = amplitude;
        return out;
    }

    public int inverse2(Block block, Object data, Object memo, float[] out) {
        Floor0Look look = (Floor0Look) data;
        Floor0Setup setup = look.material;
        float[] coefficients = (float[]) memo;
        float amplitude = coefficients[look.offset];
        FloorCurve.applyFloorCurve(out, look.data, look.limit, look.length, coefficients, look.offset,
                amplitude * setup.originY / ((1 << setup.originX) - 1), setup.originY);
        return 1;
    }
}
