/*
 * Runs the given Engine's mainLoop on its own thread once start is called.
 */
package unnamed;

public class EngineThread extends Thread {
	public Engine engine;
	
	public EngineThread(Engine engine){
		this.engine = engine;
	}
	
	public void run() {
		engine.mainLoop();
	}
}
