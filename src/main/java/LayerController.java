/**
 * Builds a check tree of layer toggles. It adds one option per row of the skin model's layer
 * definitions for the current map type. When the network is available, it also adds two
 * AnchorLayer groups: id 0 with 1–3, and id 10 with 11–19. Each tick runs the base tick and then
 * has the skin model save its layer states.
 */
public final class LayerController extends CheckTree {
	public final void tick() {
		super.tick();
		GameApp.getSkinModel().saveLayerStates();
	}

	public LayerController() {
		super(null, "图层控制器");
		CheckTree tree;
		LayerManager layerManager;
		// Each definition row supplies three ints, passed as the option's first, third and fourth
		// arguments; the skin model must be a LayerManager or this cast fails.
		int[][] layers = (layerManager = (LayerManager) GameApp.getSkinModel()).getLayerDefinitions(layerManager.getMapType());
		for (int i = 0; i < layers.length; i++) {
			tree = this;
			tree.addOption(layers[i][0], layerManager, layers[i][1], layers[i][2]);
		}
		if (GameApp.isNetworkAvailable()) {
			tree = this;
			AnchorLayer anchorPage;
			tree.addOption(0,
					anchorPage = (AnchorLayer) GameApp.getSkinManager().findSkin(AnchorLayer.class),
					0, 0);
			tree.addOption(1, anchorPage, 1, 1);
			tree.addOption(1, anchorPage, 2, 1);
			tree.addOption(1, anchorPage, 3, 1);
			tree.addOption(0,
					anchorPage = (AnchorLayer) GameApp.getSkinManager().findSkin(AnchorLayer.class),
					10, 0);
			tree.addOption(1, anchorPage, 11, 0);
			tree.addOption(1, anchorPage, 12, 0);
			tree.addOption(1, anchorPage, 13, 0);
			tree.addOption(1, anchorPage, 14, 0);
			tree.addOption(1, anchorPage, 15, 0);
			tree.addOption(1, anchorPage, 16, 0);
			tree.addOption(1, anchorPage, 17, 0);
			tree.addOption(1, anchorPage, 18, 0);
			tree.addOption(1, anchorPage, 19, 0);
		}
		clampScrollToBottom();
		active = false;
	}
}
