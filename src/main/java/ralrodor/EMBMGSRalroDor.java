/*
 * Draws one triangle row by row in two passes, with the same setup and perspective stepping as the
 * bilinear variants, but every texture read is a single nearest texel. For each pixel that passes
 * the depth test, one texel of texture 1 shifts the lookup into texture 0. The low byte of that
 * result, with intensity and the u term, gives a light level that scales a texel of texture 2. The
 * upper pass runs p.colorsB rows and the lower p.pointSize rows, with one edge swapped between
 * them.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * MTG Setup Triangle Core with: ENVIRONMENT+UV
 *
 */
//    ENVIRONMENT+UV TRIANGLE renderer
final public class EMBMGSRalroDor extends MTGSetupRalroDor {
    public final void rasterize(RenderState2 p,int mipLevel) {
        int sc_xstart=p.vertexCount,sc_xend=p.indexCount;
        int sc_xstart_delta=p.colorsA,sc_xend_delta=p.blendMode;
        int u=p.flags,						v=p.offset;
        float w=p.scaleX,			s0=p.positionsX[0],t0=p.positionsY[0],
              s1=p.positionsX[1],	t1=p.positionsY[1],
              s2=p.positionsX[2],	t2=p.positionsY[2];
        int sc_yend=p.colorsB;
        Texture t0z=textures[0];
        Texture t1z=textures[1];
        Texture t2z=textures[2];
        // reciprocal of the subspan length, used to step the corrected coordinates
        float rcmipscale=Vec3.reciprocal(mipLevel);
        float w_delta=mipLevel*p.scaleY,
              s0_delta=mipLevel*p.colorsR[0],t0_delta=mipLevel*p.colorsG[0],
              s1_delta=mipLevel*p.colorsR[1],t1_delta=mipLevel*p.colorsG[1],
              s2_delta=mipLevel*p.colorsR[2],t2_delta=mipLevel*p.colorsG[2];

        int pp=p.sampleCount*pitch;
        // inner loop variables
        float w_inv;
        float s0_inv,t0_inv,
              s1_inv,t1_inv,
              s2_inv,t2_inv;
        int	u_int=0,v_int=0,
                s0_int=0,t0_int=0,
                s1_int=0,t1_int=0,
                s2_int=0,t2_int=0,
                s0_start=0,t0_start=0,
                s1_start=0,t1_start=0,
                s2_start=0,t2_start=0,
                s0_step=0,t0_step=0,
                s1_step=0,t1_step=0,
                s2_step=0,t2_step=0;
        float f1=0.0f;
        int nreps_temp=0;

        // For a negative start this is one more than the plain shift. The interpolants from p
        // belong to this pixel, so the first row's xleft_pre is measured from it.
        int sc_xstart_ints=(sc_xstart>>16)-(sc_xstart>>31);// integer part of start
        // No row increment is kept here, because each lookup reads one texel and needs no
        // neighbouring row.
        int sc_textureShift0 = 16-t0z.widthLog2,		sc_texturemask0 = t0z.heightMask<<t0z.widthLog2;
        int sc_textureShift1 = 16-t1z.widthLog2,		sc_texturemask1 = t1z.heightMask<<t1z.widthLog2;
        int sc_textureShift2 = 16-t2z.widthLog2,		sc_texturemask2 = t2z.heightMask<<t2z.widthLog2;
        for(int j=0;;j++){// upper and lower half of the triangle
            while(sc_yend-->0){
                nreps_temp=1;// once per stretch
                int xstartint_old=sc_xstart_ints;
                sc_xstart_ints=Math.max(left,sc_xstart>>16);
                // If the clamped span is empty or negative, rs-->0 fails at once, and only the
                // edges and interpolants advance.
                int rs=Math.min(right,sc_xend>>16)-sc_xstart_ints;
                int xleft_pre=sc_xstart_ints-xstartint_old;
                int sc_u_start=u+xleft_pre*p.textureUnit;
                int sc_v_start=v+xleft_pre*p.textureMode;
                float sc_w_start=w+xleft_pre*p.scaleY;
                float sc_s0_start=s0+xleft_pre*p.colorsR[0];
                float sc_t0_start=t0+xleft_pre*p.colorsG[0];
                float sc_s1_start=s1+xleft_pre*p.colorsR[1];
                float sc_t1_start=t1+xleft_pre*p.colorsG[1];
                float sc_s2_start=s2+xleft_pre*p.colorsR[2];
                float sc_t2_start=t2+xleft_pre*p.colorsG[2];
                u_int=sc_u_start;v_int=sc_v_start;
                w_inv=sc_w_start;s0_inv=sc_s0_start;t0_inv=sc_t0_start;s1_inv=sc_s1_start;t1_inv=sc_t1_start;	s2_inv=sc_s2_start;t2_inv=sc_t2_start;
                // Dividing by the interpolated w gives the perspective-correct coordinate, and
                // 65536 puts it in 16.16 fixed point.
                f1=65536.0f/w_inv;
                s0_int=(int)(s0_inv*f1);t0_int=(int)(t0_inv*f1);	s1_int=(int)(s1_inv*f1);t1_int=(int)(t1_inv*f1);	s2_int=(int)(s2_inv*f1);t2_int=(int)(t2_inv*f1);
                int y=pp+sc_xstart_ints;
                while(rs-->0){//inner loop
                    if(--nreps_temp==0){// perspective correction once every mipLevel pixels
                        s0_start=s0_int; t0_start=t0_int;	s1_start=s1_int; t1_start=t1_int;	s2_start=s2_int; t2_start=t2_int;
                        // With mipLevel 1 the divide runs every pixel; with 16 it runs once per 16
                        // pixels.
                        nreps_temp=mipLevel;
                        w_inv+=w_delta;s0_inv+=s0_delta;t0_inv+=t0_delta;s1_inv+=s1_delta;t1_inv+=t1_delta;	s2_inv+=s2_delta;t2_inv+=t2_delta;
                        f1=65536.0f/w_inv;
                        s0_int=(int)(s0_inv*f1);t0_int=(int)(t0_inv*f1);	s1_int=(int)(s1_inv*f1);t1_int=(int)(t1_inv*f1);	s2_int=(int)(s2_inv*f1);t2_int=(int)(t2_inv*f1);
                        s0_step=(int)((s0_int-s0_start)*rcmipscale); t0_step=(int)((t0_int-t0_start)*rcmipscale);
                        s1_step=(int)((s1_int-s1_start)*rcmipscale); t1_step=(int)((t1_int-t1_start)*rcmipscale);
                        s2_step=(int)((s2_int-s2_start)*rcmipscale); t2_step=(int)((t2_int-t2_start)*rcmipscale);
                    }
                    //Z-buffer
                    if(v_int<zbuffer[y]){
                        // A smaller v_int passes, and the depth is stored before any texel is
                        // read.
                        zbuffer[y]=v_int;
                        // bump map (texture 1)
                        int m0=t1z.data[((s1_start>>16)&t1z.widthMask)+((t1_start>>sc_textureShift1)&sc_texturemask1)];

                        // R and G first hold the bump-shifted light map column and row offset,
                        // then are reused for colour. The low lane of the bump texel moves the
                        // column; the high lane, shifted by texture 0's width shift, moves the row.
                        int R=(s0_start>>16)+(m0&0xffff);
                        // Texture 0 width 128 gives a shift of 9, so a high lane of 2 (0x20000)
                        // becomes 0x100, two rows of 128.
                        int G=(t0_start>>sc_textureShift0)+(m0>>sc_textureShift0&sc_texturemask0);

                        // light map (texture 0) offset by the bump
                        int light=((t0z.data[(R&t0z.widthMask)+(G&sc_texturemask0)]&0xff)*intensity>>>8)+(u_int>>>16);

                        // environment map (texture 2), scaled by the light
                        int m2=t2z.data[((s2_start>>16)&t2z.widthMask)+((t2_start>>sc_textureShift2)&sc_texturemask2)]>>>2;
                        // >>>2 and the masks keep each channel's top 6 bits in its lane, so
                        // (c>>2)*light>>6 is about c*light/256. Texel 200 with light 256 gives
                        // 200; with light 512 it saturates to 255.
                        R=(m2&0x3f003f)*light;
                        G=(m2&0x3f00)*light;
                        // saturate each channel
                        int rbOver=(R+1073758208|R)&0x80008000;
                        // G's lane starts at bit 8, so its test adds 0x4000 shifted by 8 and reads
                        // bit 23. gOver-(gOver>>>15) is then 0x7fff00, which fills the kept bits
                        // 14 to 21.
                        int gOver=(G+4194304|G)&0x800000;
                        // This keeps bits 6 to 13 of each lane and shifts them down, packing three
                        // 8-bit channels at bits 0, 8 and 16.
                        pixels[y]=((R|rbOver-(rbOver>>>15))&0x3fc03fc0|(G|gOver-(gOver>>>15))&0x3fc000)>>6;
                    } // Z Buffer Test
                    // This runs for rejected pixels too, keeping y and every interpolant in step
                    // with x.
                    ++y;
                    u_int+=p.textureUnit;
                    v_int+=p.textureMode;
                    s0_start+=s0_step; t0_start+=t0_step;
                    s1_start+=s1_step; t1_start+=t1_step;
                    s2_start+=s2_step; t2_start+=t2_step;
                }
                sc_xstart+=sc_xstart_delta;sc_xend+=sc_xend_delta;u=sc_u_start+p.depthMode;v=sc_v_start+p.cullMode;w=sc_w_start+p.depthRange;s0=sc_s0_start+p.normalsX[0];t0=sc_t0_start+p.normalsY[0];s1=sc_s1_start+p.normalsX[1];t1=sc_t1_start+p.normalsY[1];s2=sc_s2_start+p.normalsX[2];t2=sc_t2_start+p.normalsY[2];pp+=pitch;
            }
            // There are only two passes: j is 0 for the upper half and 1 for the lower.
            if(j>=1) return;
            sc_yend=p.pointSize;
            // When p.enabled is set, the left edge bends at the middle vertex; otherwise the right
            // edge is reloaded.
            if(p.enabled){
                sc_xstart=p.primitiveType;
                sc_xstart_delta=p.stencilRef;
            }else{
                sc_xend=p.stride;
                sc_xend_delta=p.lineWidth;
            }
        }// triangle loop
    }
}
