package unnamed;

/**
 * One row of a TeamScreen list: player id, name and level.
 */
public final class TeamMember
{

 public int id;
 public String name;
 public byte level;

 public TeamMember()
 {
 }
}
