package biz.mitetra.cartoon.views.coverflow;

import biz.mitetra.cartoon.content.NodeAbstraction;

/**
 * Keeper of current selected node (for easy info transfer between different 
 * elements)
 *
 */
public interface SelectedNodeKeeper {

    public NodeAbstraction getNode();
    
    public void updateNode(NodeAbstraction selectedNode);

    /**
     * Takes a node id rather than a node, unlike updateNode.
     */
    public void updateButtonsVisibilityStateForNode(int id, boolean loadFromDb);
    
    public NodeAbstraction getPurchasingNode();
    
}
