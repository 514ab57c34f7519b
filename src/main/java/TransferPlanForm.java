/*
 * Searches bus transfer plans between two waypoints and lists them. On request it shows a plan's
 * text description or draws the plan as a map route. Plan searches use request id 1 and line-track
 * fetches use id 0; onResult answers both. Drawing needs every line's track in lineCache under
 * BUS_LINE_ plus the line id. tick fetches missing tracks one at a time, and onResult stores each
 * answer and calls tick again until the route can be built.
 */
import java.util.Vector;

public final class TransferPlanForm extends MenuForm implements ResponseListener {
    private MenuNode descButton;
    private MenuNode showRouteButton;
    private StringCache lineCache;
    private Waypoint startStop;
    private Waypoint endStop;

    public TransferPlanForm(final ItemCounter page) {
        super("\u6362\u4e58\u65b9\u6848");
        this.descButton = new MenuNode("\u6362\u4e58\u63cf\u8ff0");
        this.showRouteButton = new MenuNode("\u663e\u793a\u4e58\u8f66\u8def\u7ebf");
        this.lineCache = StringCache.getInstance();
        this.startStop = null;
        this.endStop = null;
        this.returnPage = page;
        this.addToRoot(this.descButton);
        this.addToRoot(this.showRouteButton);
        this.setShowNumbers(false);
    }

    /**
     * Must be called to start a search. It drops earlier rows, keeps the endpoints for the drawn
     * route and sends the request whose answer fills the list.
     */
    public final void setEndpoints(final Waypoint startStop, final Waypoint endStop) {
        this.clearItems();
        this.startStop = startStop;
        this.endStop = endStop;
        this.addAdItem();
        ServerApi.searchBusChangeRoute(1L, startStop, endStop, this);
    }

    @Override
    public final void handle(final MessageInfo source) {
        if (source == this.showRouteButton) {
            // Nothing happens unless a selected row carries data.
            if (this.getSelectedItem() == null || this.getSelectedItem().data == null) {
                return;
            }
            // tick may only send a track request and return; in that case the route is drawn
            // later, from onResult.
            this.tick();
            GameApp.showPage(this);
            GameApp.showBlankPage();
        } else if (source == this.descButton) {
            final RouteOption option;
            option = (RouteOption) this.getSelectedItem().data;
            // transferCount counts ride segments, so 1 means a direct ride and 3 means 2
            // transfers.
            String desc = (option.transferCount == 1) ? "\u76f4\u8fbe" : ("\u6362\u4e58" + (option.transferCount - 1) + "\u6b21");
            desc = desc + ",\u603b\u884c\u7a0b" + option.distance + "\u516c\u91cc;\n";
            for (int i = 0; i < option.segments.size(); ++i) {
                final TransferSegment segment = (TransferSegment) option.segments.elementAt(i);
                final StopRecord boardStop = (StopRecord) segment.endpoints.first;
                final StopRecord alightStop = (StopRecord) segment.endpoints.second;
                desc = desc + "\t\u5728" + boardStop.name + "\u4e0a\u8f66,\u4e58\u5750" + segment.lineName + ",\u7ecf" + segment.stopCount + "\u7ad9,\u5728" + alightStop.name + "\u4e0b\u8f66;\n";
            }
            Utils.showDialog("\u6362\u4e58\u65b9\u6848\u8be6\u60c5", desc, -1);
        } else {
            super.handle(source);
        }
    }

    /**
     * Builds the map route for the selected plan once all its line tracks are cached. Each call
     * that finds a missing track sends one request, with the cache key as the attachment, and
     * stops.
     */
    private void tick() {
        final RouteOption option = (RouteOption) this.getSelectedItem().data;
        for (int i = 0; i < option.segments.size(); ++i) {
            final TransferSegment segment = (TransferSegment) option.segments.elementAt(i);
            System.out.println("BUS LINE ID " + segment.lineId);
            final String key = "BUS_LINE_" + segment.lineId;
            if (this.lineCache.getString(key) == null) {
                ServerApi.getBusLineTrack(0L, segment.lineId, key, this);
                return;
            }
        }
        final Route route = new Route();
        final Object selectedData = this.getSelectedItem().data;
        final int id = route.id;
        route.addPoint("", this.startStop);
        for (int i = 0; i < option.segments.size(); ++i) {
            final TransferSegment segment = (TransferSegment) option.segments.elementAt(i);
            final String key = "BUS_LINE_" + segment.lineId;
            Vector tokens = null;
            int startIndex = 1;
            // The cached text splits on '|' into a unit token followed by triples of two integers
            // and a stop name. It is re-parsed from the cache for every segment, so the in-place
            // conversions below never touch the cached string.
            final byte unit = (byte) Integer.parseInt((String) (tokens = Utils.parseEscapedList('|', this.lineCache.getString(key))).elementAt(0));
            final StopRecord boardStop = (StopRecord) segment.endpoints.first;
            final StopRecord alightStop = (StopRecord) segment.endpoints.second;
            // Only complete triples are read: with 10 tokens, j runs 0 to 2 over indexes 1-3, 4-6
            // and 7-9. The boarding stop's triple becomes the start for loadPoints, and the vector
            // is cut just after the alighting stop's triple. If the alighting stop never matches,
            // all triples are kept.
            for (int j = 0; j * 3 + 3 < tokens.size(); ++j) {
                tokens.setElementAt(Integer.valueOf((String) tokens.elementAt(j * 3 + 1)), j * 3 + 1);
                tokens.setElementAt(Integer.valueOf((String) tokens.elementAt(j * 3 + 2)), j * 3 + 2);
                if (tokens.elementAt(j * 3 + 3).equals(boardStop.name)) {
                    startIndex = j * 3 + 1;
                } else if (tokens.elementAt(j * 3 + 3).equals(alightStop.name)) {
                    tokens.setSize(j * 3 + 4);
                    break;
                }
            }
            // This segment's points begin at the current count, so the first of them is labelled
            // with the line name.
            final int start = route.getCount();
            route.loadPoints(tokens, startIndex, unit);
            final GpsWaypoint row = route.getRow(start);
            row.name = segment.lineName;
        }
        // The route is registered in the item list, and the map is zoomed to the corners of its
        // bounding box, before the display is restarted.
        route.addPoint("", this.endStop);
        final ItemList mapPage = GameApp.getItemList();
        mapPage.createItem(route.id, 4, "\u6362\u4e58\u65b9\u6848", route, "\u8f66\u7ad9", false, true, true);
        final IntRect extent = route.getBounds();
        GameApp.getSkinModel().zoomToFit(new Waypoint[] { new Waypoint(extent.left, extent.top, route.units), new Waypoint(extent.left + extent.width, extent.top + extent.height, route.units) });
        GameApp.showBlankPage();
        GameApp.restartDisplay();
        GameApp.showPage((ItemCounter) this);
    }

    @Override
    public final void onResult(final Request req) {
        // Only ids 0 and 1 are handled; other ids are ignored.
        switch ((int) req.id) {
            case 0: {
                if (req.sent) {
                    try {
                        if (!req.sent) {
                            Utils.showMessage("\u7f51\u7edc\u67e5\u8be2\u5931\u8d25!");
                            return;
                        }
                        final JsonItem response;
                        // A non-negative first element means success. The whole response, first
                        // element included, is joined with '|' and cached, so that element becomes
                        // the unit token tick parses.
                        if ((response = req.getParsedResponse()).getIntAt(0) >= 0) {
                            this.lineCache.putString((String) req.attachment, Utils.joinEscaped('|', response.getItemsRange(0, response.size(), false)));
                            this.tick();
                            return;
                        }
                    } catch (Exception e) {
                        GameApp.hookResume();
                        return;
                    }
                }
                break;
            }
            case 1: {
                if (req.sent) {
                    if (req.id != 0L) {
                        try {
                            final JsonItem response;
                            if ((response = req.getParsedResponse()).getIntAt(0) == 0) {
                                // Response layout: status and option count come first. Each option
                                // then has a distance, a second float and a segment count. Each
                                // segment has a line id, name, stop count and type, followed by
                                // the start stop id and name and the end stop id and name. Parsing
                                // therefore starts at index 2. For example, an option with 2
                                // segments consumes 3 + 2 * 8 = 19 elements.
                                int index = 1;
                                this.clearItems();
                                this.addAdItem();
                                Vector options = null;
                                index++;
                                final int optionCount;
                                if ((optionCount = response.getIntAt(1)) <= 0) {
                                    this.setEmptyMessage("\u627e\u4e0d\u5230\u4f60\u67e5\u8be2\u7684\u6362\u4e58\u65b9\u6848\uff01");
                                    return;
                                }
                                for (int i = 0; i < optionCount; ++i) {
                                    int valid = 1;
                                    final RouteOption option = new RouteOption(this, response.getFloatAt(index++), response.getFloatAt(index++), response.getIntAt(index++));
                                    for (int j = 0; j < option.transferCount; ++j) {
                                        final int lineId = response.getIntAt(index++);
                                        final String lineName = response.getStringAt(index++);
                                        final int stopCount = response.getIntAt(index++);
                                        final int segmentType = response.getIntAt(index++);
                                        // A segment whose type is not 2, or whose start or end
                                        // stop id is -1, marks the whole option invalid. Its 4
                                        // stop fields are skipped so later options stay aligned.
                                        if (segmentType != 2) {
                                            valid = 0;
                                            index += 4;
                                            continue;
                                        }
                                        final TransferSegment segment = new TransferSegment(this, lineId, lineName, stopCount);
                                        if (response.getIntAt(index) == -1 || response.getIntAt(index + 2) == -1) {
                                            valid = 0;
                                            index += 4;
                                            continue;
                                        }
                                        final int startStopId = response.getIntAt(index++);
                                        final String startStopName = response.getStringAt(index++);
                                        final int endStopId = response.getIntAt(index++);
                                        final String endStopName = response.getStringAt(index++);
                                        StopRecord startRecord;
                                        (startRecord = new StopRecord()).stopId = startStopId;
                                        startRecord.name = startStopName;
                                        segment.endpoints.first = startRecord;
                                        StopRecord endRecord;
                                        (endRecord = new StopRecord()).stopId = endStopId;
                                        endRecord.name = endStopName;
                                        segment.endpoints.second = endRecord;
                                        option.segments.addElement(segment);
                                    }
                                    // Invalid options are dropped after parsing. If every option
                                    // is dropped, the list shows an error text instead.
                                    if (valid == 0) {
                                        continue;
                                    }
                                    if (options == null) {
                                        options = new Vector();
                                    }
                                    options.addElement(option);
                                }
                                if (options == null) {
                                    this.setEmptyMessage("\u6362\u4e58\u65b9\u6848\u6709\u9519\u8bef,\u8bf7\u91cd\u8bd5\uff01");
                                    return;
                                }
                                for (int i = 0; i < options.size(); ++i) {
                                    final RouteOption option = (RouteOption) options.elementAt(i);
                                    String desc = "\u884c\u7a0b" + Utils.formatDecimal(option.distance, 1) + "km,";
                                    for (int j = 0; j < option.segments.size(); ++j) {
                                        final TransferSegment segment = (TransferSegment) option.segments.elementAt(j);
                                        if (j != 0) {
                                            desc += " -> ";
                                        }
                                        final int bracketIndex;
                                        // Character code 40 is '(', so a line name like K5(loop)
                                        // is shown as K5. Segment names are joined with arrows
                                        // after the distance, which is rounded to one decimal.
                                        if ((bracketIndex = segment.lineName.indexOf(40)) < 0) {
                                            desc += segment.lineName;
                                        } else {
                                            desc += segment.lineName.substring(0, bracketIndex);
                                        }
                                    }
                                    this.insertItem(0, desc, option);
                                }
                                return;
                            }
                            // A non-zero status shows the server's text from element 1 as the
                            // empty-list message.
                            this.setEmptyMessage(response.getStringAt(1));
                        } catch (Exception e) {
                            // Any parse failure goes to GameApp.hookResume instead of showing a
                            // message.
                            GameApp.hookResume();
                        }
                        return;
                    }
                } else {
                    // A request that was not sent shows the failure text with the request's error
                    // message.
                    this.setEmptyMessage("\u7f51\u7edc\u67e5\u8be2\u5931\u8d25\uff1a" + req.errorMessage);
                }
                break;
            }
        }
    }
}
