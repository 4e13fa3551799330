/*
 * Draws one triangle row by row with two texture coordinate pairs, perspective-correcting them
 * once per mipLevel pixels. For each pixel that passes the depth test, a bilinear sample of
 * texture 0's low byte, scaled by intensity and raised by the u term, becomes a light level. That
 * light level scales a bilinear sample of texture 1, with each channel saturated into pixels. Both
 * halves of the triangle share one set of interpolants.
 */
package ralrodor;

import unnamed.Texture;
import unnamed.RenderState2;
import unnamed.Vec3;

/**
 * MTG Setup Triangle Core with: ENVIRONMENT+UV/UV BFILTER
 *
 */
//      ENVIRONMENT+UV/UV BFILTER DRAW TRIANGLE
final public class EMGSBFRalroDor extends MTGSetupRalroDor {
    public final void rasterize(RenderState2 p, int mipLevel) {
        int sc_xstart=p.vertexCount, sc_xend=p.indexCount;
        int sc_xstart_delta=p.colorsA, sc_xend_delta=p.blendMode;
        int u=p.flags,						v=p.offset;
        float w=p.scaleX,			s0=p.positionsX[0],t0=p.positionsY[0],
              s1=p.positionsX[1],	t1=p.positionsY[1];
        int sc_yend=p.colorsB;
        Texture t0z=textures[0];
        Texture t1z=textures[1];
        // reciprocal of the subspan length, used to step the corrected coordinates
        float rcmipscale=Vec3.reciprocal(mipLevel);
        // These are multiplied by mipLevel, so each correction moves the divided values a whole
        // subspan ahead.
        float w_delta=mipLevel*p.scaleY,
              s0_delta=mipLevel*p.colorsR[0],t0_delta=mipLevel*p.colorsG[0],
              s1_delta=mipLevel*p.colorsR[1],t1_delta=mipLevel*p.colorsG[1];

        // This is the row's start index in pixels and zbuffer, advanced by pitch after each row.
        int pp=p.sampleCount*pitch;
        // inner loop variables
        float w_inv;
        float s0_inv, t0_inv,
              s1_inv, t1_inv;
        int	u_int=0, v_int=0,
                s0_int=0, t0_int=0,
                s1_int=0,t1_int=0,
                s0_start=0,t0_start=0,
                s1_start=0,t1_start=0,
                s0_step=0,t0_step=0,
                s1_step=0,t1_step=0;
        float f1=0.0f;
        int nreps_temp=0;

        int sc_xstart_ints=(sc_xstart>>16)-(sc_xstart>>31);// integer part of start
        // For width 64 the shift is 10, so t 0x30000 becomes 0xC0, which is 3*64. The mask clears
        // the fraction and wraps rows, and sc_textureyinc0 adds one row.
        int sc_textureShift0 = 16-t0z.widthLog2,		sc_texturemask0 = t0z.heightMask<<t0z.widthLog2,	sc_textureyinc0 = 1<< t0z.widthLog2;
        int sc_textureShift1 = 16-t1z.widthLog2,		sc_texturemask1 = t1z.heightMask<<t1z.widthLog2,	sc_textureyinc1 = 1<< t1z.widthLog2;
        for(int j=0;;j++){// upper and lower half of the triangle
            while(sc_yend-->0){
                // This is reset per row so the first pixel recomputes start and step from this
                // row's values rather than the last row's.
                nreps_temp=1;
                int xstartint_old=sc_xstart_ints;
                sc_xstart_ints=Math.max(left,sc_xstart>>16);
                int rs=Math.min(right,sc_xend>>16)-sc_xstart_ints;
                int xleft_pre=sc_xstart_ints-xstartint_old;
                int sc_u_start=u+xleft_pre*p.textureUnit;
                int sc_v_start=v+xleft_pre*p.textureMode;
                float sc_w_start=w+xleft_pre*p.scaleY;
                float sc_s0_start=s0+xleft_pre*p.colorsR[0];
                float sc_t0_start=t0+xleft_pre*p.colorsG[0];
                float sc_s1_start=s1+xleft_pre*p.colorsR[1];
                float sc_t1_start=t1+xleft_pre*p.colorsG[1];
                u_int =sc_u_start; v_int =sc_v_start;
                w_inv=sc_w_start;s0_inv=sc_s0_start;t0_inv=sc_t0_start;s1_inv=sc_s1_start;t1_inv=sc_t1_start;
                f1=65536.0f/w_inv;
                s0_int=(int)(s0_inv*f1); t0_int=(int)(t0_inv*f1);	s1_int=(int)(s1_inv*f1); t1_int=(int)(t1_inv*f1);
                int y=pp+sc_xstart_ints;
                while(rs-->0){//inner loop
                    if(--nreps_temp==0){// perspective correction once every mipLevel pixels
                        // The last correction's end values become the new starts, so successive
                        // subspans join without a jump.
                        s0_start=s0_int; t0_start=t0_int;	s1_start=s1_int; t1_start=t1_int;
                        nreps_temp=mipLevel;
                        w_inv+=w_delta;s0_inv+=s0_delta;t0_inv+=t0_delta;s1_inv+=s1_delta;t1_inv+=t1_delta;
                        f1=65536.0f/w_inv;
                        s0_int=(int)(s0_inv*f1);t0_int=(int)(t0_inv*f1);	s1_int=(int)(s1_inv*f1);t1_int=(int)(t1_inv*f1);
                        // The int casts drop any remainder, so a stepped value can end slightly
                        // short of the next corrected one, which then replaces it.
                        s0_step=(int)((s0_int-s0_start)*rcmipscale); t0_step=(int)((t0_int-t0_start)*rcmipscale);
                        s1_step=(int)((s1_int-s1_start)*rcmipscale); t1_step=(int)((t1_int-t1_start)*rcmipscale);
                    }
                    //Z-buffer
                    if(v_int<zbuffer[y]){
                        zbuffer[y]=v_int;
                        // light map (texture 0), bilinear
                        int tx=(s0_start>>16)&t0z.widthMask;
                        int ty=(t0_start>>sc_textureShift0)&sc_texturemask0;
                        int m_data=t0z.data[tx+ty]&0xff;
                        int ty1=ty+sc_textureyinc0&sc_texturemask0;
                        int m3_data=t0z.data[tx+ty1]&0xff;
                        int tx1=tx+1&t0z.widthMask;
                        int m2_data=t0z.data[tx1+ty1]&0xff;
                        // m1 reads column tx1 on row ty, because stepping ty1 back one row under
                        // the same mask lands on ty.
                        int m1_data=t0z.data[tx1+(ty1-sc_textureyinc0&sc_texturemask0)]&0xff;
                        // At fu 128 and fv 0, m_data and m1_data each get weight 128 and the lower
                        // two texels get 0.
                        int fu=s0_start>>8&0xff, fv=t0_start>>8&0xff;
                        int iu=256-fu, iv=256-fv;
                        // The shift by 16 cancels the roughly 256 of the weights and a further
                        // 256, so intensity 256 leaves the texel value unchanged.
                        int light=((m_data*(iu*iv>>>8)+m1_data*(fu*iv>>>8)+m3_data*(iu*fv>>>8)+m2_data*(fu*fv>>>8))*intensity>>>16)+(u_int>>>16);
                        // environment map (texture 1), bilinear, scaled by the light
                        tx=(s1_start>>16)&t1z.widthMask;
                        ty=(t1_start>>sc_textureShift1)&sc_texturemask1;
                        m_data=t1z.data[tx+ty];
                        ty1=ty+sc_textureyinc1&sc_texturemask1;
                        m3_data=t1z.data[tx+ty1];
                        tx1=tx+1&t1z.widthMask;
                        m2_data=t1z.data[tx1+ty1];
                        m1_data=t1z.data[tx1+(ty1-sc_textureyinc1&sc_texturemask1)];
                        fu=s1_start>>8&0xff; fv=t1_start>>8&0xff;
                        iu=256-fu; iv=256-fv;
                        // The four weights sum to about light/4, so channel 100 with light 128
                        // ends at 50 after the final >>6.
                        int w00=iu*iv*light>>>18, w10=fu*iv*light>>>18, w01=iu*fv*light>>>18, w11=fu*fv*light>>>18;
                        int R=(m_data&0xff00ff)*w00+(m1_data&0xff00ff)*w10+(m3_data&0xff00ff)*w01+(m2_data&0xff00ff)*w11;
                        int G=(m_data&0xff00)*w00+(m1_data&0xff00)*w10+(m3_data&0xff00)*w01+(m2_data&0xff00)*w11;
                        // saturate each channel
                        int rbOver=(R+1073758208|R)&0x80008000;
                        int gOver=(G+4194304|G)&0x800000;
                        // Lanes that reach 0x4000 are flagged and forced to 255; the mask and >>6
                        // then pack the channels at bits 0, 8 and 16.
                        pixels[y]=((R|rbOver-(rbOver>>>15))&0x3fc03fc0|(G|gOver-(gOver>>>15))&0x3fc000)>>6;
                    } // Z Buffer Test
                    ++y;
                    u_int+=p.textureUnit;
                    v_int+=p.textureMode;
                    s0_start+=s0_step; t0_start+=t0_step;
                    s1_start+=s1_step; t1_start+=t1_step;
                }
                // The edges move by their per-row deltas, and the interpolants restart from this
                // row's clamped start plus p's per-row gradients.
                sc_xstart+=sc_xstart_delta;sc_xend+=sc_xend_delta;u=sc_u_start+p.depthMode;v=sc_v_start+p.cullMode;w=sc_w_start+p.depthRange;s0=sc_s0_start+p.normalsX[0];t0=sc_t0_start+p.normalsY[0];s1=sc_s1_start+p.normalsX[1];t1=sc_t1_start+p.normalsY[1];pp+=pitch;
            }
            if(j>=1) return;
            // This sets the lower half's row count; the method returns after that pass.
            sc_yend=p.pointSize;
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
