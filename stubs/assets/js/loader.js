// Plain stand-in for the chart library's loader: provides only what pieChart.html calls
// (google.charts.load / setOnLoadCallback, google.visualization.arrayToDataTable / PieChart)
// and draws the data rows as flat pie slices on a canvas.
var google = {
  charts: {
    load: function () {},
    setOnLoadCallback: function (cb) {
      if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', cb);
      else cb();
    }
  },
  visualization: {
    arrayToDataTable: function (rows) { return rows.slice(1); },
    PieChart: function (el) {
      this.draw = function (rows, options) {
        var w = el.clientWidth || 140, h = el.clientHeight || 130;
        var canvas = document.createElement('canvas');
        canvas.width = w; canvas.height = h;
        el.innerHTML = ''; el.appendChild(canvas);
        var ctx = canvas.getContext('2d'), colors = (options && options.colors) || [];
        var total = 0;
        rows.forEach(function (r) { total += Math.max(0, Number(r[1]) || 0); });
        if (total <= 0) return;
        var a = ((options && options.pieStartAngle) || 0) * Math.PI / 180 - Math.PI / 2;
        var r = Math.min(w, h) / 2, cx = w / 2, cy = h / 2;
        rows.forEach(function (row, i) {
          var part = Math.max(0, Number(row[1]) || 0) / total * 2 * Math.PI;
          ctx.beginPath(); ctx.moveTo(cx, cy); ctx.arc(cx, cy, r, a, a + part); ctx.closePath();
          ctx.fillStyle = colors[i] || '#888888'; ctx.fill();
          a += part;
        });
      };
    }
  }
};
