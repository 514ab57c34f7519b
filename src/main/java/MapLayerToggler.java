/**
 * Switches map layers on or off by index through a LayerManager and reports their state. Indexes 0
 * to 6 add or remove named overlays; 7 to 10 replace or clear the base tile layer and set
 * MapScreen.backgroundColor. Indexes 11 to 13 and 15 open or close a sublayer in the offline
 * source of the OUTDOOR_VECTORS overlay, and 14 or unknown indexes do nothing. For indexes 0 to 4,
 * toggleLayer consults isLayerOn, so an overlay is added only when absent and removed only when
 * present.
 */
final class MapLayerToggler {
    final LayerManager layers;

    MapLayerToggler(LayerManager manager) {
        this.layers = manager;
    }

    /**
     * isVisible is 1 for on. Cases 0 to 4 act only on exactly 0 or 1, while cases 5 to 7, 9, 11 to
     * 13 and 15 treat any value but 1 as off.
     */
    public final void toggleLayer(int layerIndex, int isVisible) {
        switch (layerIndex) {
            case 0:
                String overlayKey = null;
                String mapType = this.layers.getMapType();
                // Map types other than the two named leave overlayKey null, and that null is still
                // passed to addTileLayer.
                if (mapType.equals("GOOGLE")) overlayKey = "TRAFFIC_GOOGLE";
                else if (mapType.equals("SOGOU")) overlayKey = "TRAFFIC_SOGOU";
                
                if (isLayerOn(layerIndex) == 0 && isVisible == 1) {
                    // The TRUPTI setting, 600 when unset, is passed as the last addTileLayer
                    // argument; the track overlays pass 0 there.
                    int trupti = GameApp.getIntSetting("TRUPTI", 600);
                    this.layers.addTileLayer("路况", overlayKey, null, trupti);
                    return;
                } else if (1 == isLayerOn(layerIndex) && isVisible == 0) {
                    this.layers.removeOverlayByName("路况");
                    return;
                }
                return;
            case 1:
                // Index 1 only turns off. It removes all three track overlays that cases 2 to 4
                // add, and a request to turn it on does nothing.
                if (1 == isLayerOn(layerIndex) && isVisible == 0) {
                    this.layers.removeOverlayByName("足迹(在线)");
                    this.layers.removeOverlayByName("足迹(离线)");
                    this.layers.removeOverlayByName("我的足迹");
                    return;
                }
                return;
            case 2:
                if (isLayerOn(layerIndex) == 0 && isVisible == 1) {
                    this.layers.addTileLayer("足迹(在线)", "TRACK_GOOGLE", null, 0);
                    return;
                } else if (1 == isLayerOn(layerIndex) && isVisible == 0) {
                    this.layers.removeOverlayByName("足迹(在线)");
                    return;
                }
                return;
            case 3:
                if (isLayerOn(layerIndex) == 0 && isVisible == 1) {
                    this.layers.addTileLayer("足迹(离线)", "TRACK_GOOGLE", null, 0);
                    return;
                } else if (1 == isLayerOn(layerIndex) && isVisible == 0) {
                    this.layers.removeOverlayByName("足迹(离线)");
                    return;
                }
                return;
            case 4:
                if (isLayerOn(layerIndex) == 0 && isVisible == 1) {
                    this.layers.addTileLayer("我的足迹", "TRACK_GOOGLE", null, 0);
                    return;
                } else if (1 == isLayerOn(layerIndex) && isVisible == 0) {
                    this.layers.removeOverlayByName("我的足迹");
                    return;
                }
                return;
            case 5:
                // Cases 5 and 6 skip the isLayerOn check and call addTileLayer on every on
                // request, whether or not the overlay is shown.
                if (isVisible == 1) this.layers.addTileLayer("河流道路", "TERRAIN_R", "TERRAIN_R/", 0);
                else this.layers.removeOverlayByName("河流道路");
                return;
            case 6:
                if (isVisible == 1) this.layers.addTileLayer("地名", "SATELLITE_H", "SATELLITE_H/", 0);
                else this.layers.removeOverlayByName("地名");
                return;
            case 7:
                // Turning satellite off changes only the background value; the current base layer
                // stays in place.
                if (isVisible == 1) {
                    this.layers.setTileLayer(new MapTileLayer("SATELLITE", "SATELLITE/"));
                    MapScreen.backgroundColor = 3292460;
                    return;
                } else {
                    MapScreen.backgroundColor = 15855336;
                    return;
                }
            case 8:
                // Indexes 8 and 10 only switch on; off requests leave the base layer as it is.
                if (isVisible == 1) {
                    this.layers.setTileLayer(new MapTileLayer("TERRAIN", "TERRAIN/"));
                    MapScreen.backgroundColor = 15855336;
                    return;
                }
                return;
            case 9:
                // Index 9 only switches off, by clearing the base layer. isLayerOn(9) reports 1
                // for any base layer, so it also covers 7, 8 and 10.
                if (isVisible != 1) {
                    this.layers.setTileLayer((MapTileLayer) null);
                    MapScreen.backgroundColor = 15855336;
                    return;
                }
                return;
            case 10:
                if (isVisible == 1) {
                    this.layers.setTileLayer(new MapTileLayer("TERRAIN_S", "TERRAIN_S/"));
                    MapScreen.backgroundColor = 15855336;
                    return;
                }
                return;
            case 11:
                // These cases need the OUTDOOR_VECTORS overlay and do nothing without it. Its
                // tileSource is cast to OfflineTileSource, so any other source type throws
                // ClassCastException.
                MapTileLayer contourLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (contourLayer != null) {
                    OfflineTileSource contourSource = (OfflineTileSource) contourLayer.tileSource;
                    if (isVisible == 1) contourSource.openLayer("CONTOUR/");
                    else contourSource.closeLayer("CONTOUR/");
                    return;
                }
                return;
            case 12:
                MapTileLayer villageLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (villageLayer != null) {
                    OfflineTileSource villageSource = (OfflineTileSource) villageLayer.tileSource;
                    if (isVisible == 1) villageSource.openLayer("VILLAGE/");
                    else villageSource.closeLayer("VILLAGE/");
                    return;
                }
                return;
            case 13:
                MapTileLayer railwayLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (railwayLayer != null) {
                    OfflineTileSource railwaySource = (OfflineTileSource) railwayLayer.tileSource;
                    if (isVisible == 1) railwaySource.openLayer("TRACK_WAY/");
                    else railwaySource.closeLayer("TRACK_WAY/");
                    return;
                }
                return;
            case 14:
            default:
                return;
            case 15:
                MapTileLayer waterLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (waterLayer != null) {
                    OfflineTileSource waterSource = (OfflineTileSource) waterLayer.tileSource;
                    if (isVisible == 1) waterSource.openLayer("WATER/");
                    else waterSource.closeLayer("WATER/");
                    return;
                }
                return;
        }
    }

    // 1 when the layer for the index is shown, else 0
    public final int isLayerOn(int layerIndex) {
        // Each case reads state straight from the LayerManager; nothing is cached here.
        switch (layerIndex) {
            case 0:
                return this.layers.getOverlayByName("路况") != null ? 1 : 0;
            case 1:
                // On when any of the three track overlays added by cases 2 to 4 is present.
                return (this.layers.getOverlayByName("足迹(在线)") != null ||
                        this.layers.getOverlayByName("足迹(离线)") != null ||
                        this.layers.getOverlayByName("我的足迹") != null) ? 1 : 0;
            case 2:
                return this.layers.getOverlayByName("足迹(在线)") != null ? 1 : 0;
            case 3:
                return this.layers.getOverlayByName("足迹(离线)") != null ? 1 : 0;
            case 4:
                return this.layers.getOverlayByName("我的足迹") != null ? 1 : 0;
            case 5:
                return this.layers.getOverlayByName("河流道路") != null ? 1 : 0;
            case 6:
                return this.layers.getOverlayByName("地名") != null ? 1 : 0;
            case 7:
                // Cases 7, 8 and 10 compare the base layer's mapKey with the key that each sets in
                // toggleLayer.
                if (this.layers.tileLayer != null && this.layers.tileLayer.mapKey.equals("SATELLITE")) return 1;
                else return 0;
            case 8:
                if (this.layers.tileLayer != null && this.layers.tileLayer.mapKey.equals("TERRAIN")) return 1;
                else return 0;
            case 9:
                return this.layers.tileLayer != null ? 1 : 0;
            case 10:
                if (this.layers.tileLayer != null && this.layers.tileLayer.mapKey.equals("TERRAIN_S")) return 1;
                else return 0;
            case 11:
                MapTileLayer contourLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (contourLayer == null) return 0;
                // Reports whether the sublayer path is open in the OUTDOOR_VECTORS source, and 0
                // when that overlay is absent.
                return ((OfflineTileSource) contourLayer.tileSource).isLayerOpen("CONTOUR/") ? 1 : 0;
            case 12:
                MapTileLayer villageLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (villageLayer == null) return 0;
                return ((OfflineTileSource) villageLayer.tileSource).isLayerOpen("VILLAGE/") ? 1 : 0;
            case 13:
                MapTileLayer railwayLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (railwayLayer == null) return 0;
                return ((OfflineTileSource) railwayLayer.tileSource).isLayerOpen("TRACK_WAY/") ? 1 : 0;
            // Index 14 and unknown indexes always report 0, matching toggleLayer doing nothing for
            // them.
            case 14:
            default:
                return 0;
            case 15:
                MapTileLayer waterLayer = (MapTileLayer) this.layers.getOverlayByName("OUTDOOR_VECTORS");
                if (waterLayer == null) return 0;
                return ((OfflineTileSource) waterLayer.tileSource).isLayerOpen("WATER/") ? 1 : 0;
        }
    }
}
