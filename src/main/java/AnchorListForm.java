/*
 * Shows the anchor records kept in the RMS store "anchor_table" as a name-sorted list, optionally
 * narrowed to one group, and runs the menu actions on the selected record. tick() rebuilds the
 * record vector, the group names and the list rows from the store; the vector and the rows share
 * indices, and handle() uses selectedIndex to pick records from the vector. Editing and creating
 * go through AnchorEditForm, which calls tick() and saveRecord back. Server calls report to
 * onResult, which dispatches on the request id: 0 for delete, 1 for the downloaded list, 2 for
 * publish state. With a non-null chooser the form is a picker that reports one record and closes.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AnchorListForm extends MenuForm implements ResponseListener {
	private MenuNode navigateButton;
	private MenuNode viewButton;
	private MenuNode downloadButton;
	private MenuNode newButton;
	private MenuNode editButton;
	private MenuNode publishButton;
	private MenuNode deleteButton;
	private MenuNode showAllButton;
	private MenuNode groupFilterButton;
	private MenuNode selectButton;
	/**
	 * null shows all records, "" only records without a group, any other value only records whose
	 * group equals it; GroupChoiceListener sets it before calling tick().
	 */
	String groupFilter;
	/**
	 * Distinct non-empty group names in first-seen store order, gathered from every record
	 * regardless of the filter.
	 */
	private Vector groupNames;
	/**
	 * Filtered, name-sorted records; after tick() element i is the record of list row i.
	 */
	private Vector records;
	/**
	 * Non-null puts the form in selection mode, where only view and select are offered.
	 */
	private SearchResultListener chooser;

	public AnchorListForm(ItemCounter page, SearchResultListener chooser) {
		super("我的标注" + " - " + "所有", page);
		this.navigateButton = new MenuNode("导航到标注");
		this.viewButton = new MenuNode("查看");
		this.downloadButton = new MenuNode("下载");
		this.newButton = new MenuNode("新建");
		this.editButton = new MenuNode("修改");
		this.publishButton = new MenuNode("发布");
		this.deleteButton = new MenuNode("删除");
		this.showAllButton = new MenuNode("全部显示");
		this.groupFilterButton = new MenuNode("分组过滤");
		this.selectButton = new MenuNode("选定");
		this.groupFilter = null;
		this.groupNames = new Vector();
		this.records = new Vector();

		this.addToRoot(this.viewButton);
		this.chooser = chooser;
		// In selection mode the select node is both a list item and a root menu entry; the editing
		// actions are added only outside that mode.
		if (this.chooser != null) {
			this.addItem(this.selectButton);
			this.addToRoot(this.selectButton);
		} else {
			if (GameApp.maxRetries != 2)
				this.addToRoot(this.navigateButton);

			this.addToRoot(this.editButton);
			this.addToRoot(this.publishButton);
			this.addToRoot(this.deleteButton);
			this.addItem(this.showAllButton);
			this.addItem(this.downloadButton);
			this.addItem(this.newButton);
		}
		this.tick();
		// Nothing stored locally yet: fetch the list from the server
		if (this.items.size() == 0)
			this.handle((MessageInfo) this.downloadButton);
	}

	/**
	 * The same publish node serves both directions, so its label is switched to match the selected
	 * record's published flag.
	 */
	public final void onSelected() {
		if (this.getItemCount() > 0) {
			AnchorRecord record;
			if ((record = (AnchorRecord) this.getSelectedItem().data).published > 0) {
				this.publishButton.text = "取消发布";
			} else {
				this.publishButton.text = "发布";
			}
		}

		super.onSelected();
	}

	// Sorts the records by name
	private void sortRecords() {
		// Exchange sort: each later element that compares smaller is swapped into slot i, so slot
		// i ends with the smallest remaining name. Example: ["b","a","c"] swaps at i=0 to
		// ["a","b","c"]. compareTo compares char codes, so the order is case-sensitive.
		int size = this.records.size();
		for (int i = 0; i < size; i++) {
			for (int i1 = i + 1; i1 < size; i1++) {
				AnchorRecord eleI = (AnchorRecord) this.records
						.elementAt(i);
				AnchorRecord eleJ = (AnchorRecord) this.records
						.elementAt(i1);
				if (eleJ.name.compareTo(eleI.name) < 0) {
					this.records.setElementAt(eleJ, i);
					this.records.setElementAt(eleI, i1);
				}
			}
		}

	}

	final void tick() {
		// All three collections are emptied first, so repeated calls do not duplicate rows.
		this.records.removeAllElements();
		this.groupNames.removeAllElements();
		this.clearItems();

		try {
			RecordStore store;
			RecordEnumeration enumeration;
			// Passing true creates the store if it does not exist yet.
			if ((enumeration = (store = RecordStore.openRecordStore("anchor_table",
					true)).enumerateRecords(null, null, false)).hasNextElement()) {
				do {
					int recordId = enumeration.nextRecordId();
					AnchorRecord record = AnchorRecord.fromRecord(recordId,
							new String(store.getRecord(recordId), "UTF-8"));
					if (null == this.groupFilter) {
						this.records.addElement(record);
					} else if (this.groupFilter.equals(record.group)) {
						this.records.addElement(record);
					}

					// Groups are gathered before the filter matters, so the filter menu keeps
					// listing every group while one is active.
					if (!record.group.equals("")) {
						boolean found = false;

						for (int i = 0; i < this.groupNames.size(); ++i) {
							if (record.group
									.equals((String) this.groupNames
											.elementAt(i))) {
								found = true;
								break;
							}
						}

						if (!found) {
							this.groupNames.addElement(record.group);
						}
					}
				} while (enumeration.hasNextElement());
			}

			enumeration.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			GameApp.hookResume();
		}

		this.sortRecords();

		for (int i = 0; i < this.records.size(); ++i) {
			AnchorRecord record = (AnchorRecord) this.records
					.elementAt(i);
			// Inserting at i keeps row order equal to the vector order that handle() indexes.
			this.insertItem(i, record.getDisplayName(), record);
		}

		// The group filter entry is offered only when at least one record has a group.
		if (this.groupNames.size() > 0) {
			this.addItem(this.groupFilterButton);
		} else {
			this.removeItem(this.groupFilterButton);
		}

		this.setEmptyMessage("无数据");
	}

	/**
	 * Returns a new Waypoint for the first record whose name equals the argument ignoring case, in
	 * the store's enumeration order, which RMS does not define without a comparator; null when
	 * none matches or the store fails.
	 */
	public static Waypoint findPositionByName(String name) {
		Waypoint result = null;

		try {
			RecordStore store;
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore("anchor_table",
					true)).enumerateRecords(null, null, false)).hasNextElement()) {
				AnchorRecord record;
				do {
					int recordId = enumeration.nextRecordId();
					if ((record = AnchorRecord.fromRecord(recordId, new String(
							store.getRecord(recordId), "UTF-8"))).name
							.equalsIgnoreCase(name)) {
						result = new Waypoint(record.position);
						break;
					}
				} while (enumeration.hasNextElement());
			}

			enumeration.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			GameApp.hookResume();
		}

		return result;
	}

	public final void dispose() {
		this.chooser = null;
		this.records.removeAllElements();
		this.clearItems();
		super.dispose();
	}

	public final void handle(MessageInfo varInfo) {
		if (varInfo != null) {
			// Every record action below reads records.elementAt(index), relying on the row and
			// vector alignment kept by tick().
			int index = this.selectedIndex;
			if (varInfo == this.selectButton) {
				if (index >= 0) {
					AnchorRecord record = (AnchorRecord) this.records
							.elementAt(index);
					this.chooser.onResult(record.published, record.name,
							record.position);
					this.requestClose();
				}
			} else if (varInfo == this.newButton) {
				this.requestClose();
				AnchorRecord record;
				(record = new AnchorRecord()).serverId = 0;
				record.position = GameApp.getSkinModel().getCenterPoint();
				AnchorEditForm editForm = new AnchorEditForm(this, record, this);
				editForm.openPositionPicker();
			} else if (varInfo == this.editButton) {
				AnchorRecord record = (AnchorRecord) this.records
						.elementAt(index);
				this.requestClose();
				GameApp.showPageOnStack(new AnchorEditForm(this, record, this));
			} else if (varInfo == this.publishButton) {
				AnchorRecord record = (AnchorRecord) this.records
						.elementAt(index);
				ServerApi.publishAnchor(2, record.serverId,
						record.published == 0, this);
			} else if (varInfo == this.deleteButton) {
				AnchorRecord record = (AnchorRecord) this.records
						.elementAt(index);
				// serverId 0 means the record exists only locally, so it is deleted from the store
				// at once and removed from the vector and the rows at the same index.
				if (record.serverId == 0) {
					try {
						RecordStore store;
						(store = RecordStore.openRecordStore("anchor_table",
								true)).deleteRecord(record.recordId);
						store.closeRecordStore();
						this.records.removeElementAt(index);
						this.removeItemAt(index);
					} catch (Exception e) {
						GameApp.hookResume();
					}
				} else if (GameApp.isNetworkAvailable()) {
					// Server-side records stay listed with a "-删除中" title suffix until case 0 of
					// onResult removes them.
					ServerApi.deleteAnchor((long) 0,
							record.serverId, this);
					ListRow row;
					(row = this.getItem(index)).title = row.title
							+ "-删除中";
				} else {
					Utils.showMessage("该功能需要网络支持！");
				}
			} else if (varInfo == this.viewButton) {
				String title = this.getItem(index).title;
				AnchorRecord record = (AnchorRecord) this.records
						.elementAt(index);
				Waypoint position = record.position;
				GameApp.getSkinModel().centerOn(position);

				GameApp.showPage(this);

				MapPin pin;
				if ((pin = GameApp.getSkinModel().getMarkAt(record.serverId, 0)) == null) {
					(pin = GameApp.getSkinModel().addMarkAt(record.serverId,
							title, position, true, true)).setHidden(true);
				}

				GameApp.showBlankPage();
			} else if (varInfo == this.groupFilterButton) {
				// Index 0 stands for no filter, 1 for ungrouped, and group names start at 2.
				// Example: groups ["家","公司"] with filter "公司" give four options and selected 3.
				// GroupChoiceListener maps the index back.
				String[] options;
				(options = new String[(this.groupNames.size()) + 2])[0] = "所有";
				options[1] = "无分组";
				int selected = 0;
				if (this.groupFilter == null) {
					selected = 0;
				} else {
					if (this.groupFilter.equals("")) {
						selected = 1;
					}
				}

				for (int i = 0; i < this.groupNames.size(); ++i) {
					options[i + 2] = (String) this.groupNames.elementAt(i);
					if (this.groupFilter != null
							&& this.groupFilter.equals(options[i + 2])) {
						selected = i + 2;
					}
				}

				GameApp.showPageOnStack(new OptionList("请选择分组",
						options, selected, new GroupChoiceListener(
								this)));
			} else if (varInfo == this.showAllButton) {
				// First press adds a hidden pin with id -1 for each listed record and zooms to fit
				// their positions; the next press calls removeExpiredMarks. Only records under the
				// current filter are included.
				if (this.showAllButton.selected) {

					GameApp.getSkinModel().removeExpiredMarks();
				} else {
					Waypoint[] positions = new Waypoint[this.records.size()];

					for (int i = 0; i < this.records.size(); ++i) {
						AnchorRecord record = (AnchorRecord) this.records
								.elementAt(i);
						positions[i] = record.position;
						MapPin pin;
						(pin = GameApp.getSkinModel().addMarkAt(-1,
								record.name, record.position, true, true)).setHidden(true);
					}

					GameApp.showPage(this);

					GameApp.showBlankPage();
					GameApp.getSkinModel().zoomToFit(positions);
				}

				this.showAllButton.selected = !this.showAllButton.selected;
			} else if (varInfo == this.navigateButton) {
				AnchorRecord record = (AnchorRecord) this.records
						.elementAt(index);
				// A copy is passed, so navigation does not share the record's Waypoint.
				Waypoint target = record.position.copy();
				GameApp.getSkinModel().setEndPoint(target);
				GameApp.getSkinModel().startNavigation();
				this.requestClose();
			} else if (varInfo == this.downloadButton) {
				if (GameApp.isNetworkAvailable()) {
					ServerApi.getAnchorList((long) 1, this);
					// The title stays changed until case 1 of onResult resets it.
					this.setTitle("我的标注-正在下载");
				} else {
					Utils.showMessage("该功能需要网络支持！");
				}
			} else {
				super.handle(varInfo);
			}

		}
	}

	/**
	 * recordId below 0 adds a new row, above 0 overwrites that row; exactly 0 writes nothing. RMS
	 * ids start at 1, so 0 never names a stored row. Errors go to GameApp.hookStop.
	 */
	static void saveRecord(AnchorRecord anchor) {
		try {
			byte[] bytes = anchor.toString().getBytes("UTF-8");
			RecordStore store = RecordStore.openRecordStore("anchor_table",
					true);
			if (anchor.recordId < 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else if (anchor.recordId > 0) {
				store.setRecord(anchor.recordId, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			(new StringBuffer()).append("GpsAnchorForm createAnchor:")
					.append(e).toString();
			GameApp.hookStop();
		}

	}

	public final void onResult(Request request) {
		if (!request.sent) {
			Utils.showMessage("网络错误");
		} else {
			int index;
			int requestId = (int) request.id;
			JsonItem response = request.getParsedResponse();
			AnchorRecord record;
			switch (requestId) {
			case 0:
				// Status 0 at index 0 confirms the delete; index 1 holds the server id. The record
				// is looked up only among the filtered records, so one hidden by the filter stays
				// in the store.
				if (response.getIntAt(0) == 0) {
					try {
						int serverId = response.getIntAt(1);

						for (index = 0; index < this.records.size(); ++index) {
							if ((record = (AnchorRecord) this.records
									.elementAt(index)).serverId == serverId) {
								RecordStore store;
								(store = RecordStore.openRecordStore(
										"anchor_table", true)).deleteRecord(record.recordId);
								store.closeRecordStore();
								this.records.removeElementAt(index);
								this.removeItemAt(index);
								break;
							}
						}
					} catch (RecordStoreFullException e) {
						(new StringBuffer()).append("RMS存储已满:")
								.append(e.toString()).toString();
						GameApp.hookStop();
						Utils.showMessage("RMS存储已满");
					} catch (Exception e) {
						GameApp.hookResume();
					}
				} else {
					Utils.showMessage("删除标记失败");
				}
				break;
			case 1:
				this.setTitle("我的标注");
				// Server-backed rows (serverId above 0) are replaced by the download, and
				// local-only rows with serverId 0 are kept. Each entry from index 1 is parsed and
				// re-serialized, which writes it in the current backtick layout. Example: a reply
				// of size 3 adds two records.
				if (response.getIntAt(0) == 0) {
					try {
						RecordStore store = RecordStore.openRecordStore(
								"anchor_table", true);
						RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
						while (enumeration.hasNextElement()) {
							int recordId = enumeration.nextRecordId();
							if (AnchorRecord.fromRecord(recordId, new String(
									store.getRecord(recordId), "UTF-8")).serverId > 0) {
								store.deleteRecord(recordId);
							}
						}
						enumeration.destroy();
						index = 1;

						while (index < response.size()) {
							byte[] bytes = AnchorRecord.fromRecord(0,
									response.getStringAt(index++)).toString().getBytes(
									"UTF-8");
							store.addRecord(bytes, 0, bytes.length);
						}
						store.closeRecordStore();
						this.tick();
					} catch (RecordStoreFullException e) {
						(new StringBuffer()).append("RMS存储已满:")
								.append(e.toString()).toString();
						GameApp.hookStop();
						Utils.showMessage("RMS存储已满");
					} catch (Exception e) {
						GameApp.hookResume();
					}
				} else {
					Utils.showMessage("下载标注失败");
				}
				break;
			case 2:
				// Index 1 holds the server id and index 2 the new published flag; only a record in
				// the filtered list is updated.
				if (response.getIntAt(0) == 0) {
					int serverId = response.getIntAt(1);
					int published = response.getIntAt(2);
					record = this.findById(serverId);
					if (record == null) {
						break;
					}
					record.published = published;

					try {
						RecordStore store = RecordStore.openRecordStore(
								"anchor_table", true);
						byte[] bytes = record.toString().getBytes("UTF-8");
						// recordId -1 would add a row here, so the store cannot be left without
						// the record.
						if (record.recordId > 0) {
							store.setRecord(record.recordId, bytes, 0, bytes.length);
						} else {
							store.addRecord(bytes, 0, bytes.length);
						}

						store.closeRecordStore();
					} catch (Exception e) {
						GameApp.hookResume();
					}

					this.refreshItem(serverId);
				} else {
					Utils.showMessage(response.getStringAt(1));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Retitles the first row whose record has this server id, so the new published suffix shows
	 * without a full reload.
	 */
	private void refreshItem(int serverId) {
		for (int i = 0; i < this.getItemCount(); ++i) {
			AnchorRecord record;
			if ((record = (AnchorRecord) this.getItem(i).data).serverId == serverId) {
				this.getItem(i).setTitle(record.getDisplayName());
				return;
			}
		}

	}

	private AnchorRecord findById(int serverId) {
		for (int i = 0; i < this.records.size(); ++i) {
			AnchorRecord record;
			if ((record = (AnchorRecord) this.records.elementAt(i)).serverId == serverId) {
				return record;
			}
		}
		return null;
	}

}
