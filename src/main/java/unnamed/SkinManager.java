/*
 * Registry of skin handlers. loadSkins builds a handler for each MenuRegistry entry, registers a
 * menu command when the entry is named, and keeps the handler. dispatchCommand sends a named
 * option to the handler registered under that name. findHandler returns the first loaded handler
 * of a given class and caches it. unloadSkins calls onUnload on every loaded handler and forgets
 * them, and clears handlersByName and handlerCache so neither returns those handlers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SkinManager
{
    public Vector skinHandlers;
    public Hashtable handlersByName;
    public Hashtable handlerCache;

    public SkinManager()
    {
        skinHandlers = new Vector();
        handlersByName = new Hashtable();
        handlerCache = new Hashtable();
    }

    public final void loadSkins() {
		SkinInfo skin;
		try {
			MenuRegistry reg = new MenuRegistry();
			Vector skins = reg.entries;
			for (int i = 0; i < skins.size(); i++) {
				skin = (SkinInfo) skins.elementAt(i);
				try {
					ActionTarget handler = skin.createSkin();
					TreeNode command = null;
					if (skin.name != null) {
						// skin.path holds key codes separated by '`'; each is parsed as an int and
						// narrowed to a byte, so "35`42" gives {35, 42}.
						String _keys[] = CommonUtils.splitByChar(skin.path, '`');
						byte keys[] = new byte[_keys.length];
						for (int j = 0; j < keys.length; j++)
							keys[j] = (byte) Integer.parseInt(_keys[j]);

						// The handler must also implement ActionListener, or the cast throws and
						// only this skin is skipped.
						command = AppController.lookupCode(skin.index, skin.name, (ActionListener) handler, keys, false);
						command.label = skin.description;
					}
					// Unnamed skins receive a null command. A skin whose creation or setup throws
					// is not kept, and the remaining skins still load.
					handler.onMenuAction(this, command);
					skinHandlers.addElement(handler);
				} catch (Exception e) {
					(new StringBuffer("Regester skin[")).append(skin.name)
							.append("] failed : ").append(e.toString()).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final void unloadSkins()
    {
        for(int i = 0; i < skinHandlers.size(); i++)
        {
            ActionTarget handler = (ActionTarget)skinHandlers.elementAt(i);
            handler.onUnload();
        }

        skinHandlers.removeAllElements();
        handlersByName.clear();
        handlerCache.clear();
    }

    public final void registerHandler(ActionTarget skin, String name)
    {
        handlersByName.put(name, skin);
    }

    public final boolean dispatchCommand(String name, Object ob)
    {
        ActionTarget s;
        // The handler receives both the name and the object. The method returns false when no
        // handler is registered under that name.
        if ((s = (ActionTarget)handlersByName.get(name)) != null)
        {
            s.setOption(name, ob);
            return true;
        } else
        {
            (new StringBuffer("Cann't Find Skin Command handler : "))
                .append(name)
                .toString();
            return false;
        }
    }

    public final ActionTarget findHandler(Class classz)
    {
        ActionTarget handler;
        // The cache is keyed by the requested Class, so later lookups for the same class skip the
        // scan until unloadSkins clears it.
        if ((handler = (ActionTarget)handlerCache.get(classz)) != null)
            return handler;
        for(int i = 0; i < skinHandlers.size(); i++)
        {
            handler = (ActionTarget)skinHandlers.elementAt(i);
            if(!classz.isAssignableFrom(handler.getClass()))
                continue;
            handlerCache.put(classz, handler);
            return handler;
        }

        return null;
    }
}
