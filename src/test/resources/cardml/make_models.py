# Writes the two small test models (python3 with the onnx package): outputs computed from inputs.
import onnx
from onnx import TensorProto, helper as h

def save(nodes, inputs, outputs, name):
    graph = h.make_graph(nodes, name, inputs, outputs)
    model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)])
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, name + ".onnx")

# detection: bboxes [1,4] = channel means (b, g, r) and their largest; scores = max; labels = min
save([
    h.make_node("ReduceMean", ["input"], ["means"], axes=[2, 3], keepdims=0),
    h.make_node("ReduceMax", ["means"], ["total"], axes=[1], keepdims=1),
    h.make_node("Concat", ["means", "total"], ["bboxes"], axis=1),
    h.make_node("ReduceMax", ["input"], ["scores"], axes=[1, 2, 3], keepdims=0),
    h.make_node("ReduceMin", ["input"], ["labels"], axes=[1, 2, 3], keepdims=0),
], [h.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 832, 640])],
   [h.make_tensor_value_info("bboxes", TensorProto.FLOAT, [1, 4]),
    h.make_tensor_value_info("scores", TensorProto.FLOAT, [1]),
    h.make_tensor_value_info("labels", TensorProto.FLOAT, [1])], "detection")

# validation: [1,2] = mean of the fast input, mean of the slow input
save([
    h.make_node("ReduceMean", ["input_fast"], ["fast"], axes=[2, 3, 4], keepdims=0),
    h.make_node("ReduceMean", ["fast"], ["fast_mean"], axes=[1], keepdims=1),
    h.make_node("ReduceMean", ["input_slow"], ["slow"], axes=[2, 3, 4], keepdims=0),
    h.make_node("ReduceMean", ["slow"], ["slow_mean"], axes=[1], keepdims=1),
    h.make_node("Concat", ["fast_mean", "slow_mean"], ["scores"], axis=1),
], [h.make_tensor_value_info("input_fast", TensorProto.FLOAT, [1, 3, 32, 430, 295]),
    h.make_tensor_value_info("input_slow", TensorProto.FLOAT, [1, 3, 8, 430, 295])],
   [h.make_tensor_value_info("scores", TensorProto.FLOAT, [1, 2])], "validation")
