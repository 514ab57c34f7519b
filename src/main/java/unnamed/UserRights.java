package unnamed;

public final class UserRights
{
	public int userId=0;
	public int rights=0;
	public final boolean hasRight(int right){
		if((right&rights)!=0) return true;
		return false;
	}
	
	public final boolean isValid()
	{
		return userId>0;
	}
	
	public final String toString()
	{
		return "User : "+userId+" Rights :"+rights;
	}
}
