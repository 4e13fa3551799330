/*
 * Singly linked list node pairing a RenderState2 with an integer preStep.
 */
package ralrodor;

import unnamed.RenderState2;

public class TriangleNode {

	public RenderState2 triangle;
	public int preStep;
	/**
	 * The constructor leaves this null, so a new node ends its list.
	 */
	public TriangleNode next;
	
	public TriangleNode(RenderState2 triangle, int preStep) {
		this.triangle = triangle;
		this.preStep = preStep;
	}
	
}
