/*
 * Four long counters, each readable directly or by index, obtained by parsing a reply string.
 */
package app.iridium.model;

public interface CounterSet {

    long getFirstValue();
    long getFirstValueAt(int index);

    CounterSet parse(String reply);

    long getSecondValue();
    long getSecondValueAt(int index);

    long getThirdValue();
    long getThirdValueAt(int index);

    long getFourthValue();
    long getFourthValueAt(int index);

}
