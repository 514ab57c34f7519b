/*
 * Holds a numeric id and a display name; the name-only constructor and any negative id take the
 * next value of a shared counter starting at 10000.
 */
package unnamed;

public class Action {
  public static int nextId = 10000;
  
  /** 控件的标识。负数表示由系统自动赋予 */
  public int id;
  
  /** 控件的文字 */
  public String name;
  
  public Handler layer = null;
  
  public Action() { 
  }
  
  public Action(String name_) {
    id = nextId++;
    name = name_;
  }
  
  public Action(int id_) {
    id = id_;
    if (id < 0) {
      id = nextId++;
    }
  }
  
  public Action(int id_, String name_) {
    id = id_;
    if (id < 0) {
      id = nextId++;
    }
    name = name_;
  }
}
