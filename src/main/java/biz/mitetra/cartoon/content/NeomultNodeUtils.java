/*
 * Installs the node utility once; a season name is the title after its first colon, so "A:B" gives
 * "B", and a title without a colon is returned whole.
 */
package biz.mitetra.cartoon.content;

public class NeomultNodeUtils extends NodeAbstraction.NodeUtils{

	public static void init() {
		if (instance == null) {
			instance = new NeomultNodeUtils();
		}
	}
	
	@Override
	public String getSeasonName(NodeAbstraction node) {
		return node.getTitle().substring(node.getTitle().indexOf(':') + 1);
	}
	
}
