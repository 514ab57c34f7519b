/*
 * Describes one skin by its class, index, name, description and library path; createSkin makes a
 * new instance through the class's no-argument constructor.
 */
package unnamed;

public final class SkinInfo {

	public String name = null;
	public String path = null;
	public String description = null;
	public int index = -1;
	public Class skinClass;
	public SkinInfo(Class clazz, int idx, String lbl, String desc, String skinLibraryPath) {
		skinClass = clazz;
		this.index = idx;
		this.name = lbl;
		this.path = skinLibraryPath;
		this.description = desc;
	}

	public final ActionTarget createSkin() {
		ActionTarget skin;
		try {
			skin = (ActionTarget)(skinClass.newInstance()); 
			return skin;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("create skin[").append(this.name).append("] failed : ").append(e.toString()).append(" ").append(skinClass.getName());
			System.err.println(sb.toString());
		}
		return null;
	}
}
