/*
 * Holds a surface's name, textures and lighting settings, together with references to an ElreRix
 * core and a RalroDor. The constructor starts it with no textures, every colour at -1, power 1,
 * both intensities at 256, and opaque set.
 */
package unnamed;

import elrerix.ElreRix;

import ralrodor.RalroDor;

public class Material {

    public String        name;
    public Texture[] textures;
    public int           ambient;
    public int           diffuse;
    public int           specular;
    public float         power;
    public int           intensity;
    public int           maxIntensity;
    public ElreRix        core;
    public RalroDor       ralroDor;
    public boolean       opaque;

    public Material(ElreRix core, RalroDor ralroDor) {
        this.textures = new Texture[0];
        this.ambient =  -1;
        this.diffuse =  -1;
        this.specular =  -1;
        this.power = 1.0f;
        this.intensity = 256;
        this.maxIntensity = 256;
        this.core = core;
        this.ralroDor = ralroDor;
        this.opaque = true;
    }
}
