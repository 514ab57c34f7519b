package unnamed;

public final class Pair{
	public Object first=null,second=null;
}
