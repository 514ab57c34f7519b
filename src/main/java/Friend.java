/**
 * A friend: user id, phone (account) and nickname, with the id of its record in the "contacts"
 * store.
 */
public final class Friend
{
  public Friend(int contactId, String phone, String nickname, int recordId)
  {
    this.contactId = contactId;
    this.phone = phone;
    this.nickname = nickname;
    this.recordId = recordId;
  }
  
  public int contactId;
  public String phone;
  public String nickname;
  public int recordId;
}
