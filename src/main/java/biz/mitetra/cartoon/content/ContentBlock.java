/*
 * Holds one ordered group of movie nodes, a matching list of their ids and a cursor that marks the
 * selected one. The ids are copied once in the constructor, so both lists share positions. The
 * cursor moves by index, by node id, or by stepping forward with wrap-around, and the selected
 * getters read the node or id at the cursor.
 */
package biz.mitetra.cartoon.content;

import java.util.ArrayList;
import java.util.List;

public class ContentBlock {

	private List<Integer> moviesIds = null;
	private List<TreeContentNode> movies = null;
	private int selectedMovieInBlock;
	
	public ContentBlock(List<TreeContentNode> movies) {
		this.movies = movies;

		moviesIds = new ArrayList<Integer>();
		
		for (NodeAbstraction node:movies) {
			moviesIds.add(node.getId());
		}

		// An empty block gets -1, and the selected getters then return -1 and null.
		this.selectedMovieInBlock = size() > 0 ? 0 : -1;//if we have something - lets set 0 to selected movie
	}
	
	public int size() {
		return movies != null ? movies.size() : -1;
	}
	
	/**
	 * A cursor that is out of range, including -1, is caught here and gives -1.
	 */
	public int getSelectedMovieId() {
		int res = -1;
		try {
			res = moviesIds.get(selectedMovieInBlock);			
		} catch (Exception e) {			
		}
		
		return res;
	}
	
	public TreeContentNode getSelectedMovie() {
		TreeContentNode res = null;
		try {
			res = movies.get(selectedMovieInBlock);
		} catch (Exception e) {
		}
		return res;
	}
	
	public List<TreeContentNode> getMovies() {
		return movies;
	}

	public List<Integer> getMoviesId() {
		return moviesIds;
	}
	
	public void setSelectedPosInBlock(int selectedItemInBlock) {
		this.selectedMovieInBlock = selectedItemInBlock;
	}
	
	public int getSelectedPosInBlock() {
		return selectedMovieInBlock;
	}
	
	/**
	 * Moving past the last item wraps to 0, and only that case returns false. Example: with size
	 * 3, cursor 2 becomes 0 and returns false; cursor 0 becomes 1 and returns true.
	 */
	public boolean goToNext() {
		this.selectedMovieInBlock = (selectedMovieInBlock+1)%movies.size();
		return selectedMovieInBlock != 0;
	}
	
	/**
	 * Picks the first position whose id matches; with no match the cursor stays where it was.
	 */
	public void setSelectedPosInBlockWithNodeId(int nodeId) {
		for (int i=0;i<size();i++) {
			if (moviesIds.get(i) == nodeId) {
				selectedMovieInBlock = i;
				break;
			}
		}
	}

	public List<String> getEpisodesNumbers(){
		List<String> res = new ArrayList<String>();
		
		for (TreeContentNode node:movies){
			res.add(node.getTitle());
		}		
		return res;		
	}

	/**
	 * Example: titles "1", "2", "5" give "1-5"; a single title gives itself, and a null or empty
	 * list gives null.
	 */
	public String getRangeEpisodesNumbers(){
		String result = null;
		if (movies ==null || movies.isEmpty()) {
			result = null;
		}
		else if (movies.size() == 1){
			result = movies.get(0).title;
		}else{
			int index = movies.size() - 1;
			String first = movies.get(0).title;
			String last = movies.get(index).title;
			result = first + "-" + last;
		}
		return result;
	}
	
	public void pullInfoFromParent(NodeAbstraction parent) {
		for (TreeContentNode node : movies) {
			node.pullParentPurchaseInfo(parent);
		}
	}
	
	@Override
	public String toString() {
		return "ContentBlock [movies=" + movies + ", selectedMovieInBlock="
				+ selectedMovieInBlock + "]";
	}
	
	/**
	 * Only the last screenshot of each node is kept; nodes without screenshots add nothing.
	 */
	public List<String> listScreenshots(){		
		List<String> screens = new ArrayList<String>();

		for (NodeAbstraction node : movies) {
			//add last screen of serie
			List<String> listScreenshots = node.getResources().listScreenshots();
			if (listScreenshots.size() > 0) {
				screens.add(listScreenshots.get(listScreenshots.size() - 1));
			}
		}		
		return screens;		
	}
}
