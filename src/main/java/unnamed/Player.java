package unnamed;

/**
 * One player: cash, square, jail, and the decisions of a computer player. The board's tables
 * live in Board; a player changes them only through the rules there.
 */
public class Player {

    public int money;
    public int position;
    public int previousPosition;
    public int token;
    public boolean human;
    public boolean bankrupt;
    /** Throw again (doubles), or after leaving jail on the last try, move by the throw made. */
    public boolean rollAgain;
    /** Own turns begun in jail; 0 right after being sent there. */
    public int jailTurns;

    /** Seat of the player, 0..3. */
    int index;
    boolean jail;
    /** The last permitted jail throw failed: the player must leave jail now. */
    boolean tried;
    boolean passed;
    /** Income tax charged on the last landing on square 4. */
    int tax;
    /** Trade proposals a computer player made for each square. */
    int[] proposals = new int[40];

    public boolean inJail() {
        return jail;
    }

    /** The last move passed or reached the start square and paid the salary. */
    public boolean passedGo() {
        return passed;
    }

    /**
     * One decision of a computer player in its turn: 0 throw, 1 left jail paying the fine,
     * 2 left jail with a card, 3 proposed a trade to a human, 4 traded with a computer,
     * 5/6 bankrupt to the bank/a player, 11 bought the square, 12 declined it for auction,
     * 7 end of the turn.
     */
    public int landingResult() {
        if (bankrupt) {
            return 7;
        }
        if (hasDebt()) {
            Board.raise(this);
            if (hasDebt()) {
                int creditor = Board.creditor(index);
                Board.bankrupt(this, creditor);
                return creditor < 0 ? 5 : 6;
            }
        }
        boolean card = hasJailCard(0) || hasJailCard(1);
        if (jail && !Board.thrown) {
            if (card) {
                useJailCard();
                return 2;
            }
            if (money >= Board.FINE + 4 * Board.RESERVE) {
                leaveJail(false);
                return 1;
            }
            return 0;
        }
        if (jail) {
            if (tried && card) {
                useJailCard();
                return 2;
            }
            if (tried && money >= Board.FINE) {
                leaveJail(false);
                return 1;
            }
            if (tried) {
                leaveJail(true);
            }
            return 7;
        }
        if (Board.buyPending) {
            int sq = position;
            if (canBuy(sq) && (money - Board.price(sq) >= Board.RESERVE || completes(sq))) {
                setBuying(true);
                return 11;
            }
            setBuying(false);
            if (Board.auctionStatus() != 0) {
                return 12;
            }
        }
        if (!Board.thrown) {
            return 0;
        }
        if (!Board.proposed) {
            int result = Board.proposeTrade(this);
            if (result != 0) {
                return result;
            }
        }
        Board.build(this);
        return rollAgain ? 0 : 7;
    }

    /** True when buying the square would give this player its whole group. */
    boolean completes(int square) {
        for (int sq = 0; sq < 40; sq++) {
            if (sq != square && Board.group(sq) == Board.group(square) && Board.owner(sq) != index) {
                return false;
            }
        }
        return true;
    }

    public boolean hasDebt() {
        return Board.debt(index) > 0;
    }

    /** End of turn in debt: raises money and pays; bankrupt to the main creditor if that fails. */
    public void resolveDebt() {
        Board.raise(this);
        if (hasDebt()) {
            Board.bankrupt(this, Board.creditor(index));
        }
    }

    /** Buys the square the player stands on, or declines it (an auction follows if it is on). */
    public void setBuying(boolean buy) {
        int sq = position;
        Board.buyPending = false;
        if (!buy) {
            Board.auctionState = Board.houseRules[2] ? 1 : 0;
        } else if (canBuy(sq)) {
            Board.transfer(index, -1, Board.price(sq), 1);
            Board.owners[sq] = index;
            if (human) {
                Board.stats[4]++;
            }
        }
    }

    /**
     * Declares bankruptcy. Refused with -1 (nothing changes) while cash, buildings and
     * mortgages would still cover the debts plus extra, unless force is set; otherwise the
     * player is made bankrupt to his main creditor and 0 is returned.
     */
    public int pay(int extra, boolean force) {
        if (!force && Board.raisable(this) >= Board.debt(index) + extra) {
            return -1;
        }
        Board.bankrupt(this, Board.creditor(index));
        return 0;
    }

    /** An unowned square the player can pay for; cash owed to others doesn't count. */
    public boolean canBuy(int square) {
        return Board.group(square) > 0 && Board.owner(square) < 0 && money - Board.debt(index) >= Board.price(square);
    }

    public boolean triedJailRoll() {
        return jail && tried;
    }

    /**
     * Pays the fine and leaves jail. Forced (ending the turn), the fine may become a debt and
     * the pending throw is dropped.
     */
    public void leaveJail(boolean forced) {
        Board.charge(this, -1, Board.FINE, 7);
        jail = false;
        tried = false;
        if (forced) {
            Board.movePending = false;
            rollAgain = false;
        }
    }

    /** Spends a held jail card (deck 0's first) and leaves jail; the card goes under its deck. */
    public void useJailCard() {
        int c = hasJailCard(0) ? 0 : 1;
        Board.returnJailCard(c);
        jail = false;
        tried = false;
    }

    /** The jail throw was doubles: free, and the throw moves the player. */
    public void releaseFromJail() {
        jail = false;
        rollAgain = false;
    }

    /** The jail throw failed; on the last try the player must leave and then moves by it. */
    public void stayInJail() {
        if (jailTurns >= 3) {
            tried = true;
            rollAgain = true;
        } else {
            Board.movePending = false;
            rollAgain = false;
        }
    }

    public boolean hasJailCard(int card) {
        return Board.jailCardHolders[card] == index;
    }

    /**
     * A computer partner's answer to the trade on the table: 8 accept, 10 counter-offer asking
     * for the money it misses (once per trade), 9 decline.
     */
    public int evaluateTrade() {
        int side = Board.tradePlayer(1) == index ? 1 : 0;
        int gain = Board.tradeGain(side);
        if (Board.tradeEmpty()) {
            return 9;
        }
        if (gain >= 0) {
            return 8;
        }
        int amount = Board.tradeAmount + (side == 1 ? 1 : -1) * ((99 - gain) / 100 * 100);
        if (!Board.countered && Math.abs(amount) <= Board.player(Board.tradePlayer(amount > 0 ? 0 : 1)).money) {
            Board.tradeAmount = amount;
            Board.countered = true;
            Board.offerSide = side;
            return 10;
        }
        return 9;
    }

    /** Mortgages an own square without buildings in its group. */
    public void mortgage(int square) {
        if (Board.owner(square) == index && !Board.mortgaged[square] && Board.housesInGroup(Board.group(square)) == 0) {
            Board.mortgaged[square] = true;
            Board.transfer(-1, index, Board.mortgageValue(square), 9);
        }
    }

    /** Lifts a mortgage; refused when the player can't pay for it. */
    public void unmortgage(int square) {
        int cost = Board.unmortgageCost(square);
        if (Board.owner(square) == index && Board.mortgaged[square] && money >= cost) {
            Board.mortgaged[square] = false;
            Board.transfer(index, -1, cost, 9);
        }
    }

    public int incomeTax() {
        return tax;
    }
}
