package unnamed;

/**
 * One player of the game.
 * Declarations only; the behaviour is completed by the issue "Board and Player: the rules engine".
 */
public class Player {

    public int money;
    public int position;
    public int previousPosition;
    public int token;
    public boolean human;
    public boolean bankrupt;
    public boolean rollAgain;
    public int jailTurns;

    public boolean inJail() { return false; }
    public boolean passedGo() { return false; }
    public int landingResult() { return 0; }
    public boolean hasDebt() { return false; }
    public void resolveDebt() {}
    public void setBuying(boolean buy) {}
    public int pay(int extra, boolean flag) { return -1; }
    public boolean canBuy(int square) { return false; }
    public boolean triedJailRoll() { return false; }
    public void leaveJail(boolean forced) {}
    public void useJailCard() {}
    public void releaseFromJail() {}
    public void stayInJail() {}
    public boolean hasJailCard(int card) { return false; }
    public int evaluateTrade() { return 0; }
    public void mortgage(int square) {}
    public void unmortgage(int square) {}
    public int incomeTax() { return 0; }
}
