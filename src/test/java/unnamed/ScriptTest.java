/*
 * Checks that ScriptParser turns script text into a tree of XmlNode elements, keeping attributes
 * in document order and element text as children. It then checks that Engine.loadScript turns that
 * tree into four results: the sorted timestamps handed to the music player through onData, a
 * parallel table of track ids, the scene sequence and the camera keys.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class ScriptTest {

    /**
     * The camera position holds the malformed number "oops", and the scenes event holds two times
     * in one text.
     */
    static final String SCRIPT = "<ThreeDeeScript>\n"
        + "  <Camera name=\"cam 1\" time=\"2000\" position=\"(1, oops, 3)\" lookat=\"(0, 0, 0)\" up=\"(0, 1, 0)\"/>\n"
        + "  <Fade name=\"in\" starttime=\"1000\" endtime=\"1500\" startvalue=\"0\" endvalue=\"256\"/>\n"
        + "  <Event name=\"scenes\">2500 500</Event>\n"
        + "  <Event name=\"noise\">1500</Event>\n"
        + "  <Sequence>1 3 2</Sequence>\n"
        + "</ThreeDeeScript>\n";

    static ScriptParser parse(String s) throws Exception {
        return new ScriptParser(new DataInputStream(new ByteArrayInputStream(s.getBytes("UTF-8"))));
    }

    @Test
    public void readsElementsAttributesInOrderAndTextChildren() throws Exception {
        ScriptParser script = parse(SCRIPT);
        assertEquals(1, script.nodes.size());
        XmlNode root = (XmlNode) script.nodes.elementAt(0);
        assertEquals("ThreeDeeScript", root.tagName);
        assertEquals(5, root.children.size());
        XmlNode camera = (XmlNode) root.children.elementAt(0);
        assertEquals("[name=\"cam 1\", time=\"2000\", position=\"(1, oops, 3)\", lookat=\"(0, 0, 0)\", up=\"(0, 1, 0)\"]",
            camera.attributes.toString());
        XmlNode event = (XmlNode) root.children.elementAt(2);
        // "2500 500" stays one text child; the parser does not split it into times.
        assertEquals("[2500 500]", event.children.toString());
    }

    @Test
    public void loadScriptSortsAllGroupTimesWithTheirIds() throws Exception {
        Engine engine = new Engine();
        final int[][] handed = new int[1][];
        engine.audioPlayer = new MusicPlayer() {
            public void onMessage(String p0, int p1) {
            }

            public void stop() {
            }

            public void onData(int[] p0) {
                handed[0] = p0;
            }

            public int getCount() {
                return -1;
            }
        };
        // The camera and fade groups are registered under their labels before loading. The Event
        // groups are not registered here, yet they still get ids 1000 and 1001.
        engine.trackGroups.put(engine.cameraGroup.label, engine.cameraGroup);
        engine.trackGroups.put(engine.fadeGroup.label, engine.fadeGroup);
        engine.loadScript(parse(SCRIPT));

        // Five times (camera 2000, fade start 1000, scenes 2500 and 500, noise 1500) are sorted
        // ascending and closed by Integer.MAX_VALUE. The fade's endtime adds no entry.
        assertArrayEquals(new int[] {500, 1000, 1500, 2000, 2500, Integer.MAX_VALUE}, handed[0]);
        // trackIds is private, so reflection reads it. Entry i gives the group of the time at
        // position i, with 0 for the closing MAX_VALUE.
        Field ids = Engine.class.getDeclaredField("trackIds");
        ids.setAccessible(true);
        // Camera is group 1, Fade group 2, the Events 1000 and 1001 in document order.
        assertArrayEquals(new int[] {1000, 2, 1001, 1, 1000, 0}, (int[]) ids.get(engine));
        // Sequence numbers are 1-based scenes.
        assertEquals("[0, 2, 1]", engine.sceneSequence.toString());
        // the bad float in the camera position is read as 0
        CameraKey key = (CameraKey) engine.cameraKeys.elementAt(0);
        assertEquals(1f, key.position.x, 0f);
        assertEquals(0f, key.position.y, 0f);
        assertEquals(3f, key.position.z, 0f);
    }
}
