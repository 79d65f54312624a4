/*
 * One party member record: the member id that indexes GameCanvas.stats, exps and the skill tables.
 * GameCanvas.slots holds every member who joined, GameCanvas.party the ones who fight.
 */
package unnamed;

public class Member {
    int memberId;
}
