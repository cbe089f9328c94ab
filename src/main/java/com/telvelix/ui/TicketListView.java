/*
 * A panel that lists tickets in a table, one page at a time. The paging buttons shift the model's
 * currentRowIndex by pageSize and reload. Each reload lets TicketDAO fill the model first, then
 * hands the same model to every plugin, then enables the buttons from the index and the total
 * count.
 */
package com.telvelix.ui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import com.telvelix.ITicketList;
import com.telvelix.extension.OnlineOrderPlugin;
import com.telvelix.main.Application;
import com.telvelix.model.Ticket;
import com.telvelix.model.dao.TicketDAO;
import com.telvelix.swing.PaginatedTableModel;
import com.telvelix.swing.PosButton;

import net.miginfocom.swing.MigLayout;

/**
 * The shop's tickets, newest first, a page at a time; each started plug-in adds its own rows on every load.
 */
public class TicketListView extends JPanel implements ITicketList {
	private final TicketTableModel tableModel = new TicketTableModel();
	private final JTable table = new JTable(tableModel);
	private final PosButton btnPrevious = new PosButton("<"); //$NON-NLS-1$
	private final PosButton btnNext = new PosButton(">"); //$NON-NLS-1$

	public TicketListView() {
		super(new BorderLayout());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(table), BorderLayout.CENTER);

		btnPrevious.addActionListener(e -> {
			// Math.max stops the index at 0. For example, at index 30 with pages of 50, it moves
			// back to 0.
			tableModel.setCurrentRowIndex(Math.max(0, tableModel.getCurrentRowIndex() - tableModel.getPageSize()));
			updateTicketList();
		});
		btnNext.addActionListener(e -> {
			// There is no upper bound here; this relies on updateButtonStatus disabling the button
			// on the last page.
			tableModel.setCurrentRowIndex(tableModel.getCurrentRowIndex() + tableModel.getPageSize());
			updateTicketList();
		});
		JPanel pagingPanel = new JPanel(new MigLayout("ins 0", "push[][]")); //$NON-NLS-1$ //$NON-NLS-2$
		pagingPanel.add(btnPrevious);
		pagingPanel.add(btnNext);
		add(pagingPanel, BorderLayout.SOUTH);
	}

	@Override
	public void updateTicketList() {
		// The DAO reads the index and page size from the model and sets its rows and numRows.
		// Plugins get the model after that.
		TicketDAO.getInstance().loadTickets(tableModel);
		for (OnlineOrderPlugin plugin : Application.getInstance().getPlugins()) {
			plugin.loadTickets(tableModel);
		}
		updateButtonStatus();
	}

	@Override
	public Ticket getSelectedTicket() {
		int row = table.getSelectedRow();
		// The view index is mapped to the model index, so the right ticket is chosen if the table
		// is sorted or filtered.
		return row < 0 ? null : (Ticket) tableModel.getRows().get(table.convertRowIndexToModel(row));
	}

	public void updateButtonStatus() {
		btnPrevious.setEnabled(tableModel.getCurrentRowIndex() > 0);
		// Next stays enabled while another page exists. For example, at index 50 with pages of 50
		// and 100 rows, 100 < 100 fails and the button is disabled.
		btnNext.setEnabled(tableModel.getCurrentRowIndex() + tableModel.getPageSize() < tableModel.getNumRows());
	}

	/**
	 * Shows the given version of a ticket in place of the row with its id.
	 */
	public void updateTicket(Ticket ticket) {
		List<Ticket> rows = tableModel.getRows();
		for (int i = 0; i < rows.size(); i++) {
			// Every row with a matching id is replaced and only that row is repainted. A ticket
			// not on the loaded page is ignored.
			if (rows.get(i).getId().equals(ticket.getId())) {
				rows.set(i, ticket);
				tableModel.fireTableRowsUpdated(i, i);
			}
		}
	}

	public JTable getTable() {
		return table;
	}

	private static class TicketTableModel extends PaginatedTableModel {

		TicketTableModel() {
			// Pages hold 50 rows. The column order must match the cases in getValueAt.
			super(new String[] { "Ticket", "Created", "Type", "Status", "Customer", "Total", "Due" }, 50); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Ticket ticket = (Ticket) getRows().get(rowIndex);
			switch (columnIndex) {
				case 0:
					return ticket.getId();
				case 1:
					return ticket.getCreateDate();
				case 2:
					return ticket.getTicketType();
				case 3:
					// A missing status or customer yields null, which shows as an empty cell.
					return ticket.getTicketStatus() == null ? null : ticket.getTicketStatus().getDisplayString();
				case 4:
					return ticket.getCustomer() == null ? null : ticket.getCustomer().getName();
				case 5:
					return ticket.getTotalAmount();
				// The default case serves column 6, the due amount.
				default:
					return ticket.getDueAmount();
			}
		}
	}
}
