/**
 * A step of an enemy script. Actions: 0 wait p1 tenths; 1 approach the target until within p1 px
 * (or p2 tenths); 2 attack once; 3 move by (p1, p2) px; 4 wander near the spawn point.
 */
public class ActionNode {
	public byte action;
	public byte p1;
	public byte p2;
	public ActionNode next;

	public ActionNode() {
	}

	/** 5 bytes: action, p1, p2 (p3, p4 are not used by any action). */
	public ActionNode(ActionNode prev, byte[] src, int o) {
		action = src[o];
		p1 = src[o + 1];
		p2 = src[o + 2];

		if (prev != null) {
			prev.next = this;
		}
	}
}
