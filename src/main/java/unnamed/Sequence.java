package unnamed;

import elrerix.ElreRix;

import ralrodor.RalroDor;

public class Sequence {

    public String        name;
    public Texture[] entries;
    public int           startIndex;
    public int           endIndex;
    public int           selectedIndex;
    public float         volume;
    public int           width;
    public int           height;
    public ElreRix        core;
    public RalroDor       ralroDor;
    public boolean       enabled;

    public Sequence(ElreRix core, RalroDor ralroDor) {
        this.entries = new Texture[0];
        this.startIndex =  -1;
        this.endIndex =  -1;
        this.selectedIndex =  -1;
        this.volume = 1.0f;
        this.width = 256;
        this.height = 256;
        this.core = core;
        this.ralroDor = ralroDor;
        this.enabled = true;
    }
}
